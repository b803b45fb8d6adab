/*
 * Models a key-transport ASN.1 SEQUENCE with an encrypted session key, an ephemeral public key and
 * an optional UKM. It can be parsed from a sequence or built from a Java PublicKey whose encoding
 * is re-parsed as SubjectPublicKeyInfo. toASN1Object writes the elements in the same order and
 * writes the UKM only when present.
 */
package ru.daltevan.sccsp_obfuscated;

import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class GostR3410_2012KeyTransport
        extends ASN1Encodable
{
    private final ASN1OctetString sessionEncryptedKey;
    private SubjectPublicKeyInfo ephemeralPublicKey;
    private ASN1OctetString ukm;
    /**
     * The first two elements are required. A third is read as the UKM only when the sequence has
     * more than two elements, and any further elements are ignored.
     */
    public GostR3410_2012KeyTransport(ASN1Sequence seq)
    {
        Enumeration e = seq.getObjects();
        sessionEncryptedKey = (ASN1OctetString)e.nextElement();
        ephemeralPublicKey = SubjectPublicKeyInfo.getInstance(e.nextElement());
        if (seq.size() > 2)
            this.ukm = (ASN1OctetString)e.nextElement();
    }
    public GostR3410_2012KeyTransport(ASN1OctetString sessionEncryptedKey, java.security.PublicKey ephemeralPublicKey, ASN1OctetString ukm)
    {
        this.sessionEncryptedKey = sessionEncryptedKey;
        try
        {
            // The key's encoded bytes are parsed back into ASN.1, so the key must expose a
            // SubjectPublicKeyInfo encoding. A parse failure becomes an IllegalArgumentException.
            this.ephemeralPublicKey = SubjectPublicKeyInfo.getInstance(org.bouncycastle.asn1.ASN1Object.fromByteArray(ephemeralPublicKey.getEncoded()));
        }
        catch (java.io.IOException e)
        {
            throw new IllegalArgumentException("can't encode ephemeral public key", e);
        }
        this.ukm = ukm;
    }
    /**
     * Null and existing instances are returned unchanged; anything else except an ASN1Sequence is
     * rejected.
     */
    public static GostR3410_2012KeyTransport getInstance(Object obj)
    {
        if ((obj == null) || (obj instanceof GostR3410_2012KeyTransport))
        {
            return (GostR3410_2012KeyTransport)obj;
        }
        if (obj instanceof ASN1Sequence)
        {
            return new GostR3410_2012KeyTransport((ASN1Sequence)obj);
        }
        throw new IllegalArgumentException("illegal object in GostR3410KeyTransport: "
                + obj.getClass().getName());
    }
    public SubjectPublicKeyInfo getEphemeralPublicKey()
    {
        return ephemeralPublicKey;
    }
    public ASN1OctetString getSessionEncryptedKey()
    {
        return sessionEncryptedKey;
    }
    public ASN1OctetString getUkm()
    {
        return ukm;
    }
    @Override
    public DERObject toASN1Object()
    {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(sessionEncryptedKey);
        v.add(ephemeralPublicKey);
        // Leaving out a null UKM keeps the encoding symmetric with the two-element form the
        // parsing constructor accepts.
        if (this.ukm != null)
        {
            v.add(ukm);
        }
        return new DERSequence(v);
    }
}
