/*
 * Signs through a PKCS#11 token instead of with key material in memory. For signing, init accepts
 * only TokenKeyParameters. generateSignature then opens a PKCS11Wrapper with the token's user,
 * slot, alias and password, signs the message, and splits the returned bytes into two integers.
 * For verification, init stores public-key parameters.
 */
package ru.daltevan.sccsp_obfuscated;

import java.math.BigInteger;

import ru.daltevan.crypto.CipherParameters;
import ru.daltevan.crypto.params.ECGOST3410PublicKeyParameters;
import ru.daltevan.crypto.params.TokenKeyParameters;
import ru.daltevan.crypto.pkcs11.PKCS11Wrapper;

public class Gost3410Signer extends GostSigner {

	/**
	 * initialize the signer for signing or verification.
	 *
	 * @param forSigning
	 *            true if for signing, false otherwise
	 * @param param
	 *            necessary parameters.
	 */
	@Override
	public void init(boolean forSigning, CipherParameters param) {
		if (forSigning) {
			if (param instanceof TokenKeyParameters) {
				keyParams = (TokenKeyParameters) param;
			} else {
				throw new IllegalArgumentException("unknown parameters type: " + param.getClass().getName());
			}
		} else {
			// Any parameter that is not a public-key type fails here with a ClassCastException,
			// not the IllegalArgumentException used for signing.
			keyParams = (ECGOST3410PublicKeyParameters) param;
		}

	}

	@Override
	public BigInteger[] generateSignature(byte[] message) {
		TokenKeyParameters tokenParameters = (TokenKeyParameters) keyParams;
		PKCS11Wrapper wrapper = new PKCS11Wrapper(tokenParameters.getUser(), tokenParameters.getSlot());
		wrapper.setKeyName(tokenParameters.getAlias());
		wrapper.setPIN(tokenParameters.getPassword());
		byte[] signature = wrapper.sign(message);
		BigInteger[] result = new BigInteger[2];
		// Each half of the signature is taken as message.length bytes, so the signature must be at
		// least twice the message length; for a 32-byte message, bytes 0–31 become result[1] and
		// bytes 32–63 become result[0], each read as unsigned.
		byte[] tmpArray = new byte[message.length];
		System.arraycopy(signature, 0, tmpArray, 0, tmpArray.length);
		result[1] = new BigInteger(1, tmpArray);
		System.arraycopy(signature, message.length, tmpArray, 0, tmpArray.length);
		result[0] = new BigInteger(1, tmpArray);
		return result;
	}

}
