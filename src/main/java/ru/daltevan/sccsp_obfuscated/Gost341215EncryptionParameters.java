/*
 * Models an ASN.1 SEQUENCE whose single element is a UKM octet string. It can be built from a
 * parsed sequence through getInstance or the constructor, and toASN1Object encodes it back to DER.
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

public class Gost341215EncryptionParameters
        extends ASN1Encodable
{
    private ASN1OctetString ukm;
    /**
     * Reads only the first element as an octet string and ignores any others. An empty sequence
     * fails in nextElement, and a first element of another type fails the cast.
     */
    public Gost341215EncryptionParameters(ASN1Sequence seq)
    {
        Enumeration e = seq.getObjects();
        this.ukm = (ASN1OctetString)e.nextElement();
    }
    /**
     * Null and existing instances are returned as they are, so a null input yields null rather
     * than an exception.
     */
    public static Gost341215EncryptionParameters getInstance(Object obj)
    {
        if ((obj == null) || (obj instanceof Gost341215EncryptionParameters))
        {
            return (Gost341215EncryptionParameters)obj;
        }
        if (obj instanceof ASN1Sequence)
        {
            return new Gost341215EncryptionParameters((ASN1Sequence)obj);
        }
        throw new IllegalArgumentException("illegal object in GOSTR341215EncryptionParameters: "
                + obj.getClass().getName());
    }

    public ASN1OctetString getUkm()
    {
        return ukm;
    }
    /**
     * Always produces a one-element DER SEQUENCE holding the UKM.
     */
    @Override
    public DERObject toASN1Object()
    {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(ukm);
        return new DERSequence(v);
    }
}
