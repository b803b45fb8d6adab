/*
 * Models the CMS RecipientInfo choice by storing one encodable. Key transport is stored untagged,
 * and each of the other four kinds is wrapped in an implicit tag from 1 to 4. getInstance accepts
 * only a RecipientInfo, a sequence or a tagged object, and stores parsed values as read. getInfo
 * therefore decodes the stored value on each call by switching on the tag number. getVersion goes
 * through getInfo, and encoding returns the stored value's DER form.
 */
package ru.daltevan.sccsp_obfuscated;

import org.bouncycastle.asn1.ASN1Choice;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * <pre>
 * RecipientInfo ::= CHOICE {
 *     ktri KeyTransRecipientInfo,
 *     kari [1] KeyAgreeRecipientInfo,
 *     kekri [2] KEKRecipientInfo,
 *     pwri [3] PasswordRecipientInfo,
 *     ori [4] OtherRecipientInfo }
 * </pre>
 */
public class RecipientInfo extends ASN1Encodable implements ASN1Choice
{
    private DEREncodable info;

    public RecipientInfo(KeyTransRecipientInfo info)
    {
        this.info = info;
    }

    public RecipientInfo(KeyAgreeRecipientInfo info)
    {
        this.info = new DERTaggedObject(false, 1, info);
    }

    public RecipientInfo(KekRecipientInfo info)
    {
        this.info = new DERTaggedObject(false, 2, info);
    }

    public RecipientInfo(PasswordRecipientInfo info)
    {
        this.info = new DERTaggedObject(false, 3, info);
    }

    public RecipientInfo(OtherRecipientInfo info)
    {
        this.info = new DERTaggedObject(false, 4, info);
    }

    public RecipientInfo(DERObject info)
    {
        this.info = info;
    }

    public static RecipientInfo getInstance(Object o)
    {
        if (o == null || o instanceof RecipientInfo)
        {
            return (RecipientInfo)o;
        }
        // A sequence can only be the untagged key transport alternative, and a tagged object is
        // one of the others; any other type is rejected.
        if (o instanceof ASN1Sequence || o instanceof ASN1TaggedObject)
        {
            return new RecipientInfo((DERObject)o);
        }
        throw new IllegalArgumentException("unknown object in factory: " + o.getClass().getName());
    }

    /**
     * Returns the structure of the chosen kind: KeyTransRecipientInfo, KeyAgreeRecipientInfo,
     * KekRecipientInfo (KEK), PasswordRecipientInfo or OtherRecipientInfo.
     */
    public DEREncodable getInfo()
    {
        if (info instanceof ASN1TaggedObject)
        {
            ASN1TaggedObject o = (ASN1TaggedObject)info;
            // Tags 1 to 4 mirror the constructors above. Tag 0 or any tag above 4 throws here, so
            // a malformed tag is detected on access rather than in getInstance.
            switch (o.getTagNo())
            {
            case 1:
                return KeyAgreeRecipientInfo.getInstance(o, false);
            case 2:
                return KekRecipientInfo.getInstance(o, false);
            case 3:
                return PasswordRecipientInfo.getInstance(o, false);
            case 4:
                return OtherRecipientInfo.getInstance(o, false);
            default:
                throw new IllegalStateException("unknown tag: " + o.getTagNo());
            }
        }
        // An untagged value means the key transport alternative, the only one without a tag.
        return KeyTransRecipientInfo.getInstance(info);
    }

    /**
     * The version of the chosen kind; KEK recipients are version 4, other recipients 0.
     */
    public DERInteger getVersion()
    {
        DEREncodable o = getInfo();
        if (o instanceof KeyTransRecipientInfo)
        {
            return ((KeyTransRecipientInfo)o).getVersion();
        }
        if (o instanceof KeyAgreeRecipientInfo)
        {
            return ((KeyAgreeRecipientInfo)o).getVersion();
        }
        if (o instanceof PasswordRecipientInfo)
        {
            return ((PasswordRecipientInfo)o).getVersion();
        }
        // Kinds without a version getter here fall through to this line. For example, a KEK
        // recipient yields 4 and an other-recipient yields 0; these values are computed here, not
        // read from the encoding.
        return new DERInteger(o instanceof KekRecipientInfo ? 4 : 0);
    }

    public DERObject toASN1Object()
    {
        return info.getDERObject();
    }
}
