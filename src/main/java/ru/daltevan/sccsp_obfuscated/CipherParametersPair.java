/*
 * Holds two cipher parameter objects, set only in the constructor; Pkcs11EcKeyGenerator puts the
 * public key first and the private key second.
 */
package ru.daltevan.sccsp_obfuscated;

import ru.daltevan.crypto.CipherParameters;

public class CipherParametersPair {
	private CipherParameters first;
	private CipherParameters second;

	public CipherParametersPair(CipherParameters first, CipherParameters second) {
		this.first = first;
		this.second = second;
	}

	public CipherParameters getSecond() {
		return second;
	}

	public CipherParameters getFirst() {
		return first;
	}

}
