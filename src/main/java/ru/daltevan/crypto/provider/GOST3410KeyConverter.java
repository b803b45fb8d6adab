/*
 * Builds GOST R 34.10-94 engine parameters from JCA keys. Each method takes p, q and a from the
 * key's parameter set, decodes the key value from getEncoded, and wraps both together. A key that
 * is not a GOST3410Key fails the first cast, and an unparsable encoding surfaces as
 * InvalidKeyException.
 */
package ru.daltevan.crypto.provider;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import ru.daltevan.asn1.gost.GOST3410OpaquePrivateKey;
import ru.daltevan.crypto.params.GOST3410PrivateKeyParameters;
import ru.daltevan.crypto.params.GOST3410PublicKeyParameters;
import ru.daltevan.crypto.provider.interfaces.GOST3410Key;
import ru.daltevan.sccsp_obfuscated.AsymmetricKeyParameters;
import ru.daltevan.sccsp_obfuscated.Gost3410DomainParameters;

/**
 * Turns GOST R 34.10-94 keys into the engine's key parameters, reading the key values from the
 * keys' encodings.
 */
class GOST3410KeyConverter
{
    /**
     * The private value is the GOST3410OpaquePrivateKey of the PKCS#8 encoding, q's length long.
     */
    static AsymmetricKeyParameters generateKeyParameter(PrivateKey key) throws InvalidKeyException
    {
        GOST3410PublicKeyParameterSetSpec p = ((GOST3410Key)key).getParameters().getPublicKeyParameters();
        try
        {
            PrivateKeyInfo info = PrivateKeyInfo.getInstance(ASN1Object.fromByteArray(key.getEncoded()));
            // The private value is read as ceil(bitLength(q) / 8) bytes, e.g. a 256-bit q gives 32
            // bytes.
            byte[] x = new GOST3410OpaquePrivateKey((ASN1Object)info.getPrivateKey()).getBytes((p.getQ().bitLength() + 7) / 8);
            return new GOST3410PrivateKeyParameters(x, new Gost3410DomainParameters(p.getP(), p.getQ(), p.getA()));
        }
        catch (IOException e)
        {
            throw new InvalidKeyException("invalid GOST3410 private key encoding");
        }
    }

    /**
     * The public value y is an OCTET STRING in little-endian order (RFC 4491).
     */
    static AsymmetricKeyParameters generateKeyParameter(PublicKey key) throws InvalidKeyException
    {
        GOST3410PublicKeyParameterSetSpec p = ((GOST3410Key)key).getParameters().getPublicKeyParameters();
        try
        {
            SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(key.getEncoded()));
            // The parsed public key must be an OCTET STRING, or this cast throws
            // ClassCastException; only IOException is mapped to InvalidKeyException below.
            byte[] le = ((ASN1OctetString)info.getPublicKey()).getOctets();
            byte[] be = new byte[le.length];
            // Reverses the byte order because BigInteger reads big-endian: le 01 02 becomes be 02
            // 01, giving y = 0x0201 = 513.
            for (int i = 0; i != le.length; i++)
                be[i] = le[le.length - 1 - i];
            // The sign argument 1 keeps y non-negative even when its top byte is 0x80 or above.
            return new GOST3410PublicKeyParameters(new BigInteger(1, be), new Gost3410DomainParameters(p.getP(), p.getQ(), p.getA()));
        }
        catch (IOException e)
        {
            throw new InvalidKeyException("invalid GOST3410 public key encoding");
        }
    }
}
