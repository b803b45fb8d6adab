/*
 * Signs and verifies messages with GOST R 34.10 elliptic-curve keys. init stores a private key for
 * signing or a public key for verifying, and each sign or verify call builds a new ECGost3410 from
 * the key's domain parameters.
 */
package ru.daltevan.sccsp_obfuscated;

import java.math.BigInteger;
import java.security.SecureRandom;

import ru.daltevan.crypto.CipherParameters;
import ru.daltevan.crypto.ecgost3410.ECDomainParameters;
import ru.daltevan.crypto.ecgost3410.ECGost3410;
import ru.daltevan.crypto.params.ECGOST3410KeyParameters;
import ru.daltevan.crypto.params.ECGOST3410PrivateKeyParameters;
import ru.daltevan.crypto.params.ECGOST3410PublicKeyParameters;

/**
 * <p>
 * Формирование и проверка подписи по алгоритму ГОСТ Р 34.10.
 * </p>
 */

public class GostSigner implements RandomizedSigner {

	SecureRandom secRand;
	ECGOST3410KeyParameters keyParams;

	@Override
	public SecureRandom getRandom() {
		return secRand;
	}

	@Override
	public void setRandom(SecureRandom r) {
		secRand = r;
	}

	@Override
	public void init(boolean needSign, CipherParameters params) {

		// For signing, a ParametersWithRandom supplies both the random source and the private key.
		// A bare private key leaves secRand as set earlier by setRandom or a previous init. Other
		// key types fail the cast with ClassCastException.
		if (needSign)  {
			if (params instanceof ParametersWithRandom)  {
				ParametersWithRandom rparams = (ParametersWithRandom)params;
				secRand = rparams.getRandom();
				keyParams = (ECGOST3410PrivateKeyParameters) rparams.getParameters();

			}  else  {
				keyParams = (ECGOST3410PrivateKeyParameters) params;
			}
		}  else  {
			keyParams = (ECGOST3410PublicKeyParameters) params;
		}
	}

	@Override
	public boolean verifySignature(byte[] message, BigInteger r, BigInteger s) {
		ECDomainParameters domainParams = keyParams.getDomainParameters();
		ECGost3410 gost3410Cipher = new ECGost3410(domainParams, null);
		// Requires init(false, ...) with a public key; after init for signing, this cast throws
		// ClassCastException.
		gost3410Cipher.setPublicKey(((ECGOST3410PublicKeyParameters) keyParams).getPublicPoint());
		return gost3410Cipher.verify(message, r, s);
	}

	@Override
	public BigInteger[] generateSignature(byte[] message) {
		ECDomainParameters domainParams = keyParams.getDomainParameters();

		ECGost3410 gost3410Cipher = new ECGost3410(domainParams, secRand);
		gost3410Cipher.setOpaquePrivateKey(((ECGOST3410PrivateKeyParameters)keyParams).getPrivateKey());
		return gost3410Cipher.sign(message);
	}
}
