/*
 * Generates a GOST key pair inside a hardware security module and returns it as a
 * public-parameters and password-reference pair. init must run first: it casts the
 * RandomParameters to HSMKeyGenerationParameters and caches their domain parameters.
 * generateKeyPair then uses both through a fresh HSMWrapper on each call, and wraps any failure in
 * a RuntimeException.
 */
package ru.daltevan.sccsp_obfuscated;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import ru.daltevan.crypto.ecgost3410.ECDomainParameters;
import ru.daltevan.crypto.hsm.HSMWrapper;
import ru.daltevan.crypto.params.ECGOST3410PublicKeyParameters;
import ru.daltevan.crypto.params.PasswordKeyParameters;
import ru.daltevan.crypto.provider.JDKECGOST3410PublicKey;

public class HSMKeyPairGenerator implements KeyPairSource
{
    private HSMKeyGenerationParameters keyParams;
    private ECDomainParameters domainParams;

    public HSMKeyPairGenerator() {
    }

    @Override
    public CipherParametersPair generateKeyPair() {
        HSMWrapper hsmWrapper = new HSMWrapper(keyParams.getUrl());
        hsmWrapper.setPIN(keyParams.getPIN());
        try {
            String keyId = hsmWrapper.generateKeyPair(keyParams.getAlgorithm(), domainParams.getName(), keyParams.getAlias());
            // A non-null id from the module replaces the alias in the shared keyParams object, so
            // the public key lookup below and any later call use that id.
            if (null != keyId)
                keyParams.setAlias(keyId);
        }catch (Exception e) {
            throw new RuntimeException("could not generate key pair", e);
        }
        JDKECGOST3410PublicKey publicKey;
        try {
            byte[] encoded = hsmWrapper.getPublicKey(keyParams.getAlias());
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(encoded);
            // The cast needs the "SC" provider's KeyFactory to return a JDKECGOST3410PublicKey.
            // Any other type lands in the catch as a ClassCastException.
            publicKey = (JDKECGOST3410PublicKey) KeyFactory.getInstance(keyParams.getAlgorithm(), "SC").generatePublic(x509KeySpec);
        }catch (Exception e) {
            throw new RuntimeException("error decoding public key", e);
        }

        return new CipherParametersPair(
                new ECGOST3410PublicKeyParameters(publicKey.getPublicKey(), domainParams),
                new PasswordKeyParameters(hsmWrapper.getUrl(), keyParams.getAlias(), hsmWrapper.getPIN(), domainParams)
        );
    }

    @Override
    public void init(RandomParameters params) {
        keyParams = (HSMKeyGenerationParameters) params;
        domainParams = keyParams.getDomainParameters();
    }
}
