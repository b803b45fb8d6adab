package ru.daltevan.crypto.provider;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKeyStructure;
import org.bouncycastle.jce.provider.JCERSAPrivateKey;

/**
 * RSA private key (modulus and private exponent) read from a PKCS#8 PrivateKeyInfo.
 */
public class JDKRSAPrivateKey extends JCERSAPrivateKey
{
    public JDKRSAPrivateKey(PrivateKeyInfo info)
    {
        RSAPrivateKeyStructure key = new RSAPrivateKeyStructure((ASN1Sequence)info.getPrivateKey());
        this.modulus = key.getModulus();
        this.privateExponent = key.getPrivateExponent();
    }
}
