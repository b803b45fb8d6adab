/*
 * Declares a symmetric key that can be cloned and destroyed and that exposes its algorithm name
 * and raw bytes.
 */
package ru.daltevan.crypto;

public interface SymmetricKey
{
	SymmetricKey clone() throws CloneNotSupportedException;

	void destroy();

	String getAlgorithm();

	byte[] getKey();
}
