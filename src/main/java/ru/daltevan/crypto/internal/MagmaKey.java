package ru.daltevan.crypto.internal;

import java.security.SecureRandom;
import java.util.Objects;

import ru.daltevan.crypto.SymmetricKey;

/**
 * Magma symmetric key representation
 */
public class MagmaKey extends MaskedKey implements SymmetricKey, Cloneable {

	/**
	 * Creates new 256-bit random key
	 * 
	 * @param random Secure random instance
	 */
	public MagmaKey(SecureRandom random) {
		// Thirty-two random bytes are masked right away with a fresh random mask.
		Objects.requireNonNull(random, "null parameter passed");
		key = new byte[32];
		random.nextBytes(key);
		refreshMask();
		maskKey();
	}

	/**
	 * Creates new key from byte array
	 * 
	 * @param key Key bytes
	 */
	public MagmaKey(byte[] key) {
		this(key, 0);
	}

	/**
	 * Creates new key from byte array, starting at specified offset
	 * 
	 * @param key Key bytes
	 * @param offset Offset of the key in the array
	 */
	public MagmaKey(byte[] key, int offset) {
		Objects.requireNonNull(key, "null parameter passed");
		// At least 32 bytes must follow the offset. Everything after it is kept, so 48 bytes at
		// offset 8 give a 40-byte key.
		if (key.length - offset < 32)
			throw new IllegalArgumentException("invalid key length: " + (key.length - offset));
		this.key = new byte[key.length - offset];
		System.arraycopy(key, offset, this.key, 0, this.key.length);
		refreshMask();
		maskKey();
	}

	@Override
	public SymmetricKey clone() throws CloneNotSupportedException {
		super.clone();
		return new MagmaKey(getKey());
	}

	@Override
	public String getAlgorithm() {
		return "Magma";
	}

	@Override
	public synchronized byte[] getKey() {
		// The copy is taken while the key is unmasked, and a fresh mask is applied before
		// returning, so the stored bytes differ after each call.
		byte[] temp = new byte[key.length];
		unmaskKey();
		System.arraycopy(key, 0, temp, 0, key.length);
		remask();
		return temp;
	}
}
