package ru.daltevan.crypto.provider;

import ru.daltevan.crypto.CipherParameters;

/**
 * A password key that may carry the engine parameters already derived from it.
 */
public interface PBEKey extends javax.crypto.interfaces.PBEKey
{
	/**
	 * Returns the derived engine parameters, or null when none are set.
	 */
	public CipherParameters getParam();
}
