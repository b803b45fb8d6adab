/*
 * Wraps key bytes of any length, including zero, for the algorithm "Raw" in masked form; getKey
 * hands out an unmasked copy and then re-masks the key under a new mask.
 */
package ru.daltevan.crypto.internal;

import java.util.Objects;

import ru.daltevan.crypto.SymmetricKey;

/**
 * Class represent raw key material
 */
public class RawKey extends MaskedKey implements SymmetricKey, Cloneable {
	
	/**
	 * Creates new key from byte array
	 * 
	 * @param key Key bytes
	 */
	public RawKey(byte[] key) {
		Objects.requireNonNull(key, "null parameter passed");
		this.key = new byte[key.length];
		System.arraycopy(key, 0, this.key, 0, key.length);
		refreshMask();
		maskKey();
	}

	@Override
	public SymmetricKey clone() throws CloneNotSupportedException {
		// Only the Cloneable check matters here; a fresh RawKey built from getKey gives the clone
		// separate storage and its own mask.
		super.clone();
		return new RawKey(getKey());
	}

	@Override
	public String getAlgorithm() {
		return "Raw";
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
