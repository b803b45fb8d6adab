package ru.daltevan.crypto.agreement.kdf;

import java.util.Arrays;

import ru.daltevan.crypto.DerivationParameters;
import ru.daltevan.crypto.params.KeyParameter;
import ru.daltevan.sccsp_obfuscated.CryptoRuntimeException;
import ru.daltevan.sccsp_obfuscated.Digest;
import ru.daltevan.sccsp_obfuscated.Gost3411_2012Digest;
import ru.daltevan.sccsp_obfuscated.GostHMac;

/**
 * KDF_TREE key derivation function based on an HMAC over the
 * GOST 34.11-2012 256-bit digest.
 */
public class GostR3411_2012_256_KDF_TREE
{
	/**
	 * The HMAC output size comes from this digest, so each iteration yields 32 bytes.
	 */
	private final Digest digest = new Gost3411_2012Digest.Digest256();

	private GostR3411_2012_256_KDFParameters params;
	private GostHMac mac;
	
	/**
	 * Encodes the length in bits of the requested key material using the
	 * minimal number of big-endian octets.
	 */
	private static byte[] encodeLength(int len)
	{
		final byte[] result;
		final int bits;

		// Length in bits with minimal octets, e.g. len 32 gives 256 bits, encoded as 0x01 0x00.
		bits = len * 8;
		if (bits < 256)
			result = new byte[1];
		else if (bits < 65536)
			result = new byte[2];
		else if (bits < 16777216)
			result = new byte[3];
		else
			result = new byte[4];
		for (int i = 0; i < result.length; i++)
			result[result.length - i - 1] = (byte)(bits >> 8 * i);
		return result;
	}

	/**
	 * Writes the low r bytes of val; with r = 1 only the low byte is kept, so counters above 255
	 * wrap.
	 */
	private static byte[] encodeInt(int val, int r)
	{
		final byte[] result;

		result = new byte[r];
		for (int i = r - 1; i >= 0; i--)
			result[i] = (byte)(val >> 8 * i);
		return result;
	}

	/**
	 * Generates key material using the parameters given in {@link #init}.
	 * @param buf - buffer to be used to store generated key material
	 * @param off - offset to store generated data in <code>buf</code>
	 * @param len - length of generated key material to return
	 * @return amount of bytes generated (excluding <code>off</code>)
	 * @throws CryptoRuntimeException if internal cryptographic error occurs
	 */
	public int generateBytes(final byte[] buf, final int off, int len)
		throws CryptoRuntimeException, IllegalArgumentException
	{
		// Runs one HMAC per output block, with the counter starting at 1.
		final int hashSize, length;
		final byte[] t, label, seed;
		final int r;
		int i, j, k;

		hashSize = mac.getMacSize();
		label = params.getLabel();
		seed = params.getSeed();
		r = params.getR();
		t = new byte[hashSize];
		// Keeps the requested total, because every block's input encodes the full length, not what
		// is left.
		length = len;
		k = 0;
		i = 1;
		// The key is set once here, and the reset inside the loop clears only the running data.
		mac.init(new KeyParameter(params.getKey()));
		do
		{
			// Block input: counter, label, a zero byte separator, seed, then the total length in
			// bits.
			mac.reset();
			mac.updateDigest(encodeInt(i++, r));
			mac.updateDigest(label);
			mac.update((byte)0x00);
			mac.updateDigest(seed);
			mac.updateDigest(encodeLength(length));
			mac.doFinal(t, 0);

			// The last block, or the only one, is copied after the loop, possibly in part.
			if (len <= hashSize)
				break;
			System.arraycopy(t, 0, buf, off + k * hashSize, hashSize);
			len -= hashSize;
			k += 1;
		}
		while (true);
		// E.g. len 40 with 32-byte blocks: 32 bytes at off, then 8 at off+32, returning 40. len 0
		// computes one block and copies nothing.
		System.arraycopy(t, 0, buf, off + k * hashSize, len);
		// Clears the last block so derived material does not stay in the scratch array.
		Arrays.fill(t, (byte)0);
		return k * hashSize + len;
	}

	/**
	 * Getter for the digest used by the HMAC.
	 * @return digest
	 */
	public Digest getDigest()
	{
		return digest;
	}

	/**
	 * Setter for KDF_TREE parameters.
	 * @param params - parameters to be set
	 */
	public void init(DerivationParameters params)
	{
		// Throws ClassCastException for any other parameter type; a fresh HMAC is built on every
		// call.
		this.params = (GostR3411_2012_256_KDFParameters)params;
		mac = new GostHMac(digest);
	}
}
