/*
 * Models the CMS recipient identifier choice by keeping one encodable: either an
 * IssuerAndSerialNumber kept as is, or a key identifier wrapped in implicit tag [0]. getInstance
 * routes each input object to the matching constructor. The two getters tell the alternatives
 * apart only by whether the stored value is a tagged object. Encoding returns the stored value's
 * DER form unchanged.
 */
package ru.daltevan.sccsp_obfuscated;

import org.bouncycastle.asn1.ASN1Choice;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;

/**
 * <pre>
 * RecipientIdentifier ::= CHOICE {
 *     issuerAndSerialNumber IssuerAndSerialNumber,
 *     subjectKeyIdentifier [0] SubjectKeyIdentifier }
 * </pre>
 */
public class RecipientIdentifier extends ASN1Encodable implements ASN1Choice
{
    private DEREncodable id;

    public RecipientIdentifier(IssuerAndSerialNumber id)
    {
        this.id = id;
    }

    public RecipientIdentifier(ASN1OctetString id)
    {
        // Implicit tagging (false) replaces the OCTET STRING tag with [0]; getKeyIdentifier undoes
        // this by reading the tag implicitly.
        this.id = new DERTaggedObject(false, 0, id);
    }

    public RecipientIdentifier(DERObject id)
    {
        this.id = id;
    }

    public static RecipientIdentifier getInstance(Object o)
    {
        if (o == null || o instanceof RecipientIdentifier)
        {
            return (RecipientIdentifier)o;
        }
        if (o instanceof IssuerAndSerialNumber)
        {
            return new RecipientIdentifier((IssuerAndSerialNumber)o);
        }
        // Checked before the DERObject branch, because an octet string would also match that
        // branch and would then be stored unwrapped.
        if (o instanceof ASN1OctetString)
        {
            return new RecipientIdentifier((ASN1OctetString)o);
        }
        if (o instanceof DERObject)
        {
            return new RecipientIdentifier((DERObject)o);
        }
        throw new IllegalArgumentException("Illegal object in RecipientIdentifier: " + o.getClass().getName());
    }

    /**
     * The subject key identifier, or null when the recipient is named by issuer and serial number.
     */
    public ASN1OctetString getKeyIdentifier()
    {
        if (id instanceof ASN1TaggedObject)
        {
            return ASN1OctetString.getInstance((ASN1TaggedObject)id, false);
        }
        return null;
    }

    public IssuerAndSerialNumber getIssuerAndSerialNumber()
    {
        if (id instanceof ASN1TaggedObject)
        {
            return null;
        }
        // A raw sequence is parsed directly; any other untagged value is first turned into its DER
        // object.
        return IssuerAndSerialNumber.getInstance(id instanceof ASN1Sequence ? id : id.getDERObject());
    }

    public DERObject toASN1Object()
    {
        return id.getDERObject();
    }
}
