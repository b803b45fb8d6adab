/*
 * Generates an elliptic-curve key pair on a PKCS#11 token. init must run first to store the
 * Gost3410KeyGenParams and its domain parameters. generateKeyPair then creates the pair on the
 * token and decodes the exported public key into public-key parameters. It returns a pair whose
 * second element only references the private key held on the token.
 */
package ru.daltevan.sccsp_obfuscated;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import ru.daltevan.crypto.ecgost3410.ECDomainParameters;
import ru.daltevan.crypto.params.ECGOST3410PublicKeyParameters;
import ru.daltevan.crypto.params.TokenKeyParameters;
import ru.daltevan.crypto.pkcs11.PKCS11Wrapper;
import ru.daltevan.crypto.provider.JDKECGOST3410PublicKey;

public class Pkcs11EcKeyGenerator implements KeyPairSource {
	private Gost3410KeyGenParams params;
	private ECDomainParameters domainParameters;

	@Override
	public CipherParametersPair generateKeyPair() {
		PKCS11Wrapper wrapper = new PKCS11Wrapper(params.getModuleName(), params.getSlotNumber());
		wrapper.setKeyName(params.getKeyName());
		wrapper.setPIN(params.getPin());
		// The curve is chosen on the token by the domain parameters' name.
		wrapper.generateKeyPair(params.getAlgorithm(), domainParameters.getName());
		// public part
		byte publicKey[] = wrapper.getPublicKey();
		// The exported public key is parsed as X.509 SubjectPublicKeyInfo bytes by the provider
		// registered as SC.
		X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(publicKey);
		JDKECGOST3410PublicKey key;
		try {
			key = (JDKECGOST3410PublicKey) KeyFactory.getInstance("PKCS#11", "SC")
					.generatePublic(x509KeySpec);
		} catch (Exception e) {
			// Any decoding failure, including a missing provider, becomes a RuntimeException with
			// a fixed message.
			throw new RuntimeException("error decoding public key");
		}
		ECGOST3410PublicKeyParameters publicKeyParams = new ECGOST3410PublicKeyParameters(key.getPublicKey(),
				domainParameters);
		// private part
		TokenKeyParameters privateKeyParams = new TokenKeyParameters(wrapper.getModuleName(),
				wrapper.getSlotNumber(), wrapper.getKeyName(), wrapper.getPIN(), domainParameters);
		// First is public, second private; the private side is the TokenKeyParameters type that
		// Gost3410Signer.init requires for signing.
		return new CipherParametersPair(publicKeyParams, privateKeyParams);
	}

	@Override
	public void init(RandomParameters params) {
		// Any other RandomParameters type fails here with a ClassCastException.
		this.params = (Gost3410KeyGenParams) params;
		domainParameters = this.params.getDomainParameters();
	}

}
