package ru.daltevan.crypto.internal;

import java.security.SecureRandom;
import java.util.Objects;

import ru.daltevan.crypto.SymmetricKey;

/**
 * Kuznyechik symmetric key representation
 */

public class KuznyechikKey extends MaskedKey implements SymmetricKey, Cloneable {

	/**
	 * Creates new 256-bit random key
	 * 
	 * @param random Secure random instance
	 */
	public KuznyechikKey(SecureRandom random) {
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
	public KuznyechikKey(byte[] key) {
		this(key, 0);
	}
	
	/**
	 * Creates new key from byte array, starting at specified offset
	 * 
	 * @param key Key bytes
	 * @param offset Offset of the key in the array
	 */
	public KuznyechikKey(byte[] key, int offset) {
		Objects.requireNonNull(key, "null parameter passed");
		// At least 32 bytes must follow the offset. Everything from the offset to the end is kept,
		// so a 40-byte array at offset 4 gives a 36-byte key.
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
		return new KuznyechikKey(getKey());
	}

	@Override
	public String getAlgorithm() {
		return "Kuznyechik";
	}

	@Override
	public synchronized byte[] getKey() {
		// Unmask, copy, then remask with a new mask. The stored form changes after every read, and
		// the caller owns the returned copy.
		unmaskKey();
		byte[] temp = key.clone();
		remask();
		return temp;
	}
}
