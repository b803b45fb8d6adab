/*
 * Adapts the public value and domain parameters of Gost3410PublicParams to the JCE DHPublicKey
 * interface. It encodes them as an X.509 SubjectPublicKeyInfo under the PKCS#3 dhKeyAgreement
 * algorithm, the counterpart of the PKCS#8 form that JDKDHPrivateKey produces.
 */
package ru.daltevan.crypto.provider;

import java.math.BigInteger;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.pkcs.DHParameter;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import ru.daltevan.sccsp_obfuscated.DomainParameters;
import ru.daltevan.sccsp_obfuscated.Gost3410PublicParams;

/**
 * Diffie-Hellman public key y = g^x mod p. DomainParameters keeps p as the modulus, g as the
 * generator and the private value length.
 */
public class JDKDHPublicKey implements DHPublicKey
{
    private BigInteger y;
    private DHParameterSpec dhSpec;

    public JDKDHPublicKey(Gost3410PublicParams params)
    {
        DomainParameters dp = params.getSbox();
        this.y = params.getPublicValue();
        // p, g and the private value length l are taken from the DomainParameters into a spec
        // built once per key.
        this.dhSpec = new DHParameterSpec(dp.getModulus(), dp.getGenerator(), dp.getPrivateValueLength());
    }

    public String getAlgorithm()
    {
        return "DH";
    }

    public String getFormat()
    {
        return "X.509";
    }

    public byte[] getEncoded()
    {
        // The algorithm parameters are the same DHParameter(p, g, l) as the private key uses; the
        // key bits carry y as a DER INTEGER.
        SubjectPublicKeyInfo info = new SubjectPublicKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.dhKeyAgreement,
                new DHParameter(dhSpec.getP(), dhSpec.getG(), dhSpec.getL()).getDERObject()), new DERInteger(y));
        return info.getDEREncoded();
    }

    public DHParameterSpec getParams()
    {
        // Returns the stored spec itself, the same object on each call.
        return dhSpec;
    }

    public BigInteger getY()
    {
        return y;
    }
}
