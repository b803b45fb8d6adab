/*
 * Holds a GOST28147 key of 32 or more bytes in masked form. Constructors fill the plain bytes,
 * refreshMask draws a mask, and maskKey XORs it in. getKey returns an unmasked copy and then
 * re-masks.
 */
package ru.daltevan.crypto.internal;

import java.security.SecureRandom;
import java.util.Objects;

import ru.daltevan.crypto.SymmetricKey;

/**
 * GOST28147 key representation
 */

public class GostKey extends MaskedKey implements SymmetricKey, Cloneable {
	/**
	 * Create new 256-bit random key
	 * 
	 * @param random Secure random instance
	 */
	public GostKey(SecureRandom random) {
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
	public GostKey(byte[] key) {
		Objects.requireNonNull(key, "null parameter passed");
		// Arrays longer than 32 bytes are accepted and copied whole; only arrays shorter than 32
		// bytes are refused.
		if (key.length < 32)
			throw new IllegalArgumentException("invalid key length: " + key.length);
		this.key = new byte[key.length];
		System.arraycopy(key, 0, this.key, 0, key.length);
		refreshMask();
		maskKey();
	}

	@Override
	public SymmetricKey clone() throws CloneNotSupportedException {
		// The result is discarded; the copy is rebuilt from the plain bytes so it gets its own
		// array and mask.
		super.clone();
		return new GostKey(getKey());
	}

	@Override
	public String getAlgorithm() {
		return "GOST28147";
	}

	@Override
	public synchronized byte[] getKey() {
		byte[] temp = new byte[key.length];
		unmaskKey();
		System.arraycopy(key, 0, temp, 0, key.length);
		remask();
		return temp;
	}
}
