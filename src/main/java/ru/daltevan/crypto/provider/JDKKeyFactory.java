package ru.daltevan.crypto.provider;

import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PublicKey;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import ru.daltevan.asn1.gost.CryptoProObjectIdentifiers;
import ru.daltevan.asn1.gost.DalteVanObjectIdentifiers;
import ru.daltevan.asn1.gost.TC26ObjectIdentifiers;

/**
 * Base of the provider's key factories, with the key reading that other classes share.
 */
public abstract class JDKKeyFactory extends KeyFactorySpi
{
    /**
     * The dotted OID of the key's algorithm, or null when it can't be told. Token and HSM private
     * keys answer for their public key; the EC GOST keys give their own OID; any other key the
     * algorithm identifier of its encoding.
     */
    public static String getAlgorithmIdentifier(Key key) throws IOException
    {
        if (key instanceof JDKPKCS11PrivateKey)
            key = ((JDKPKCS11PrivateKey)key).getPublicKey();
        else if (key instanceof JDKHSMPrivateKey)
            key = ((JDKHSMPrivateKey)key).getPublicKey();

        DERObjectIdentifier oid;
        if (key instanceof JDKECGOST3410PrivateKey)
            oid = ((JDKECGOST3410PrivateKey)key).getAlgorithmObjectIdentifier();
        else if (key instanceof JDKECGOST3410PublicKey)
            oid = ((JDKECGOST3410PublicKey)key).getAlgorithmObjectIdentifier();
        else if (key == null || key.getEncoded() == null)
            oid = null;
        else if (key instanceof PublicKey)
            oid = SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(key.getEncoded())).getAlgorithmId().getObjectId();
        else
            oid = PrivateKeyInfo.getInstance(ASN1Object.fromByteArray(key.getEncoded())).getAlgorithmId().getObjectId();
        return oid != null ? oid.getId() : null;
    }

    /**
     * Reads a DER SubjectPublicKeyInfo. EC GOST keys become JDKECGOST3410PublicKey; other
     * algorithms are left to BouncyCastle's key reading.
     */
    public static PublicKey readPublicKey(InputStream in) throws IOException
    {
        SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(new ASN1InputStream(in).readObject());
        DERObjectIdentifier oid = info.getAlgorithmId().getObjectId();

        if (oid.equals(CryptoProObjectIdentifiers.gostR3410_2001)
                || oid.equals(DalteVanObjectIdentifiers.gostR3410_2001)
                || oid.equals(TC26ObjectIdentifiers.tc26_gost3410_2012_256)
                || oid.equals(TC26ObjectIdentifiers.tc26_gost3410_2012_512))
        {
            return new JDKECGOST3410PublicKey(info);
        }
        return org.bouncycastle.jce.provider.JDKKeyFactory.createPublicKeyFromDERStream(info.getDEREncoded());
    }
}
