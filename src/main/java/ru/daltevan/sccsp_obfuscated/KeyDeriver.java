package ru.daltevan.sccsp_obfuscated;

import ru.daltevan.crypto.SymmetricKey;

/**
 * Key derivation interface.
 *
 */
public interface KeyDeriver
{
	/**
	 * Create the next session key.
	 * @return new key
	 */
	public SymmetricKey generateKey();

	/**
	 * Sets base key.
	 */
	public void setKey(SymmetricKey key);

	/**
	 * Extract bytes from the internal state.
	 */
	public void extractBytes(byte[] bytes);
}
