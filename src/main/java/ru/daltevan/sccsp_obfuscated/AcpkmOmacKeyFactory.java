package ru.daltevan.sccsp_obfuscated;

import java.util.Arrays;

import ru.daltevan.crypto.SymmetricKey;
import ru.daltevan.crypto.internal.KuznyechikKey;
import ru.daltevan.crypto.internal.MagmaKey;

/**
 * Key derivation function.
 *
 */
public class AcpkmOmacKeyFactory {
	/**
	 * Create new key derivator.
	 *
	 * @param algorithm         key derivation function
	 * @return new key derivator
	 */
	public static KeyDeriver create(String algorithm, int maxKeysPerVector, int keysPerVector) {
		// Both name orders give the same derivator for each cipher, and matching ignores case. A
		// null name throws NullPointerException.
		if (algorithm.equalsIgnoreCase("ACPKM-OMAC-Magma")) {
			return new MagmaDerivator(maxKeysPerVector, keysPerVector);
		} else if (algorithm.equalsIgnoreCase("OMAC-ACPKM-Magma")) {
			return new MagmaDerivator(maxKeysPerVector, keysPerVector);
		} else if (algorithm.equalsIgnoreCase("ACPKM-OMAC-Kuznyechik")) {
			return new KuznyechikDerivator(maxKeysPerVector, keysPerVector);
		} else if (algorithm.equalsIgnoreCase("OMAC-ACPKM-Kuznyechik")) {
			return new KuznyechikDerivator(maxKeysPerVector, keysPerVector);
		}

		throw new IllegalArgumentException("unknown algorithm: " + algorithm);
	}

	private static class MagmaDerivator extends AbstractDerivator {
		MagmaDerivator(final int maxKeysPerVector, final int keysPerVector) {
			super("Magma", maxKeysPerVector, keysPerVector);
		}
	}

	private static class KuznyechikDerivator extends AbstractDerivator {
		KuznyechikDerivator(final int maxKeysPerVector, final int keysPerVector) {
			super("Kuznyechik", maxKeysPerVector, keysPerVector);
		}
	}

	private static abstract class AbstractDerivator implements KeyDeriver {
		private final String algorithmName;

		private final CtrModeBase cipherMac;

		private final byte[] buffer;
		private final byte[] keyBuffer;

		private AbstractDerivator(final String cipher, final int maxKeysPerVector, final int keysPerVector) {
			algorithmName = "OMAC-ACPKM" + cipher;

			cipherMac = new CtrModeBase.CtrModeCipher(CipherFactory.createCipher(cipher), maxKeysPerVector);

			BlockCipherEngine blockCipher = cipherMac.getUnderlyingCipher();

			// ACPKM meshing for the same cipher is installed on the counter-mode cipher, with
			// keysPerVector passed through.
			cipherMac.setMeshing(AcpkmCipherFactory.create("CTR-ACPKM-" + cipher, keysPerVector));

			// The buffer is getBlockSize() / getBlockLength() + 1 units of getBlockLength() bytes.
			// With a block size of 8 or 16 and getBlockLength() 32 that is one unit (32 bytes).
			final int blocksPerDigest = blockCipher.getBlockSize() / blockCipher.getBlockLength() + 1;

			buffer = new byte[blocksPerDigest * blockCipher.getBlockLength()];
			keyBuffer = new byte[buffer.length];
		}

		@Override
		public SymmetricKey generateKey() {
			// The buffer is all zeros and never written, so each key is the cipher output over
			// zero input. Successive calls differ only because the cipher state advances.
			cipherMac.processBytes(buffer, 0, keyBuffer, 0, buffer.length);

			SymmetricKey key;
			if (cipherMac.getUnderlyingCipher() instanceof MagmaEngine) {
				key = new MagmaKey(keyBuffer);
			} else if (cipherMac.getUnderlyingCipher() instanceof Kuznyechik) {
				key = new KuznyechikKey(keyBuffer);
			} else {
				throw new RuntimeException("unknown cipher: " + cipherMac.getUnderlyingCipher().getName());
			}

			// Only the first getBlockSize bytes are wiped. The tail is kept for extractBytes.
			Arrays.fill(keyBuffer, 0, cipherMac.getUnderlyingCipher().getBlockSize(), (byte) 0);
			return key;
		}

		@Override
		public void setKey(final SymmetricKey key) {
			// The IV is half a block of 0xff bytes, for example 4 bytes for an 8-byte block.
			// setKey must be called before generateKey.
			byte[] iv = new byte[cipherMac.getUnderlyingCipher().getBlockLength() / 2];
			Arrays.fill(iv, (byte) 0xff);
			cipherMac.init(key, iv, true);
		}

		@Override
		public void extractBytes(final byte[] bytes) {
			// Copies from the tail that follows the block-size prefix. bytes.length must not
			// exceed that tail, or arraycopy throws. The tail is then zeroed, so a second call
			// before generateKey yields zeros.
			System.arraycopy(keyBuffer, cipherMac.getUnderlyingCipher().getBlockSize(), bytes, 0, bytes.length);
			Arrays.fill(keyBuffer, cipherMac.getUnderlyingCipher().getBlockSize(), keyBuffer.length, (byte) 0);
		}

		@Override
		protected void finalize() throws Throwable {
			// Wipes the whole buffer, including any tail not yet extracted.
			Arrays.fill(keyBuffer, (byte) 0);
			super.finalize();
		}
	}
}
