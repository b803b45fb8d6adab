package ru.daltevan.crypto.provider;

import java.security.PrivateKey;
import java.security.PublicKey;

import ru.daltevan.crypto.ecgost3410.ECDomainParameters;
import ru.daltevan.crypto.params.ECGOST3410PrivateKeyParameters;
import ru.daltevan.crypto.params.ECGOST3410PublicKeyParameters;
import ru.daltevan.crypto.params.PasswordKeyParameters;
import ru.daltevan.crypto.params.TokenKeyParameters;
import ru.daltevan.crypto.provider.interfaces.ECGOST3410Key;
import ru.daltevan.crypto.provider.interfaces.ECGOST3410PrivateKey;
import ru.daltevan.sccsp_obfuscated.AsymmetricKeyParameters;

/**
 * Turns EC GOST keys into the engine's key parameters.
 */
class ECKeyConverter
{
    /**
     * A signature named "...withX" takes keys of algorithm X only.
     */
    static boolean isSuitableKey(JDKSignature signature, PublicKey key)
    {
        return signature.getAlgorithm().endsWith("with" + key.getAlgorithm());
    }

    /**
     * A token key names its slot and alias; the curve comes from its public key.
     */
    static AsymmetricKeyParameters generateKeyParameter(JDKPKCS11PrivateKey key, PublicKey publicKey)
    {
        return new TokenKeyParameters(key.getUser(), key.getSlot(), key.getAlias(), null, domainOf(publicKey));
    }

    /**
     * An HSM key names its URL, alias and PIN; the curve comes from its public key.
     */
    static AsymmetricKeyParameters generateKeyParameter(JDKHSMPrivateKey key, PublicKey publicKey)
    {
        return new PasswordKeyParameters(key.getUrl(), key.getAlias(), key.getPIN(), domainOf(publicKey));
    }

    static AsymmetricKeyParameters generateKeyParameter(PrivateKey key)
    {
        ECGOST3410PrivateKey k = (ECGOST3410PrivateKey)key;
        return new ECGOST3410PrivateKeyParameters(k.getD(), k.getParameters().getECDomainParameters());
    }

    static AsymmetricKeyParameters generateKeyParameter(PublicKey key)
    {
        JDKECGOST3410PublicKey k = (JDKECGOST3410PublicKey)key;
        return new ECGOST3410PublicKeyParameters(k.getPublicKey(), k.getParameters().getECDomainParameters());
    }

    private static ECDomainParameters domainOf(PublicKey key)
    {
        return ((ECGOST3410Key)key).getParameters().getECDomainParameters();
    }
}
