package ru.daltevan.sccsp_obfuscated;

import ru.daltevan.crypto.SymmetricKey;

/**
 * GOST 28147 CBC on whole 8-byte blocks; iv holds the last cipher text block.
 */
public abstract class Gost28147CbcBase extends Gost28147EngineBase
{
	boolean forEncryption;

	/**
	 * A byte array is taken as the S-box.
	 */
	void setParameter(byte[] sbox) {
		setSbox(sbox);
	}

	void setParameter(SymmetricKey key) {
		setKey(key);
	}

	@Override
	void initEngine(boolean encryption, SymmetricKey key, byte[] iv, byte[] sbox, int mode) {
		forEncryption = encryption;
		setKey(key);
		setSbox(sbox);
		setIv(iv);
		setMode(mode);
	}

	@Override
	int processEngine(byte[] in, int inOff, byte[] out, int outOff, int len) {
		if (len % 8 != 0)
			throw new IllegalArgumentException("invalid length");
		if (inOff + len > in.length)
			throw new IllegalArgumentException("invalid input buffer length");
		if (outOff + len > out.length)
			throw new IllegalArgumentException("invalid output buffer length");
		int[] w = workingKey.getKeyWords();
		byte[] c = new byte[8];
		for (int n = 0; n < len; n += 8) {
			// decryptBlock is the forward transform, encryptBlock its inverse (see Gost28147EcbEngine).
			if (forEncryption) {
				for (int i = 0; i < 8; i++)
					iv[i] ^= in[inOff + n + i];
				decryptBlock(w, iv, 0, iv, 0, sboxTable);
				System.arraycopy(iv, 0, out, outOff + n, 8);
			} else {
				System.arraycopy(in, inOff + n, c, 0, 8);
				encryptBlock(w, c, 0, out, outOff + n, sboxTable);
				for (int i = 0; i < 8; i++)
					out[outOff + n + i] ^= iv[i];
				System.arraycopy(c, 0, iv, 0, 8);
			}
		}
		workingKey.finishRound();
		return len;
	}
}
