/*
 * Adapts the private value and domain parameters held by Gost3410PrivateParams to the JCE
 * DHPrivateKey interface. On request it encodes them as a PKCS#8 PrivateKeyInfo under the PKCS#3
 * dhKeyAgreement algorithm.
 */
package ru.daltevan.crypto.provider;

import java.math.BigInteger;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.spec.DHParameterSpec;

import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.pkcs.DHParameter;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ru.daltevan.sccsp_obfuscated.DomainParameters;
import ru.daltevan.sccsp_obfuscated.Gost3410PrivateParams;

/**
 * Diffie-Hellman private value x, with the same parameter reading as JDKDHPublicKey.
 */
public class JDKDHPrivateKey implements DHPrivateKey
{
    private BigInteger x;
    private DHParameterSpec dhSpec;

    public JDKDHPrivateKey(Gost3410PrivateParams params)
    {
        DomainParameters dp = params.getSbox();
        this.x = params.getPrivateValue();
        // The spec is built once here; p, g and l come from the DomainParameters that getSbox
        // returns.
        this.dhSpec = new DHParameterSpec(dp.getModulus(), dp.getGenerator(), dp.getPrivateValueLength());
    }

    public String getAlgorithm()
    {
        return "DH";
    }

    public String getFormat()
    {
        return "PKCS#8";
    }

    public byte[] getEncoded()
    {
        // The algorithm parameters are DHParameter(p, g, l), and the private key field holds x as
        // a DER INTEGER.
        PrivateKeyInfo info = new PrivateKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.dhKeyAgreement,
                new DHParameter(dhSpec.getP(), dhSpec.getG(), dhSpec.getL()).getDERObject()), new DERInteger(x));
        return info.getDEREncoded();
    }

    public DHParameterSpec getParams()
    {
        // Returns the stored spec itself, the same object on each call.
        return dhSpec;
    }

    public BigInteger getX()
    {
        return x;
    }
}
