/*
 * Key-pair generator contract: call init with parameters before generateKeyPair.
 */
package ru.daltevan.sccsp_obfuscated;

public interface KeyPairSource {

	void init(RandomParameters params);

	CipherParametersPair generateKeyPair();
}
