/*
 * Holds one CMS KeyTransRecipientInfo: a version, a recipient identifier, the key-encryption
 * algorithm and the encrypted key. It is built either by parsing an ASN.1 sequence or from its
 * parts, in which case the version follows from the form of the identifier. toASN1Object writes
 * the four fields as a DER sequence in the same order the parsing constructor reads them.
 */
package ru.daltevan.sccsp_obfuscated;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class KeyTransRecipientInfo
    extends ASN1Encodable
{
    private DERInteger              version;
    private RecipientIdentifier    rid;
    private AlgorithmIdentifier     keyEncryptionAlgorithm;
    private ASN1OctetString               encryptedKey;

    public KeyTransRecipientInfo(
        ASN1Sequence  seq)
    {
        // Expects the elements in this order; an element of the wrong type makes a cast fail with
        // ClassCastException.
        this.version = (DERInteger)seq.getObjectAt(0);
        this.rid = RecipientIdentifier.getInstance(seq.getObjectAt(1));
        this.keyEncryptionAlgorithm = AlgorithmIdentifier.getInstance(seq.getObjectAt(2));
        this.encryptedKey = (ASN1OctetString)seq.getObjectAt(3);
    }

    public KeyTransRecipientInfo(
        RecipientIdentifier      rid,
        AlgorithmIdentifier algId,
        ASN1OctetString     encryptedKey)
    {
        // A tagged identifier gives version 2, and any other form gives version 0.
        if (rid.getDERObject() instanceof ASN1TaggedObject)
        {
            this.version = new DERInteger(2);
        }
        else
        {
            this.version = new DERInteger(0);
        }

        this.rid = rid;
        this.keyEncryptionAlgorithm = algId;
        this.encryptedKey = encryptedKey;
    }

    public static KeyTransRecipientInfo getInstance(
        Object  obj)
    {
        // null passes through as null, and an existing instance is returned unchanged.
        if (obj == null || obj instanceof KeyTransRecipientInfo)
        {
            return (KeyTransRecipientInfo)obj;
        }

        if (obj instanceof ASN1Sequence)
        {
            return new KeyTransRecipientInfo((ASN1Sequence)obj);
        }

        // Any other type is rejected, with its class name in the message.
        throw new IllegalArgumentException("Illegal object in KeyTransRecipientInfo: " + obj.getClass().getName());
    }

    public AlgorithmIdentifier getKeyEncryptionAlgorithm()
    {
        return keyEncryptionAlgorithm;
    }

    public RecipientIdentifier getRecipientIdentifier()
    {
        return rid;
    }

    public ASN1OctetString getEncryptedKey()
    {
        return encryptedKey;
    }

    public DERInteger getVersion()
    {
        return version;
    }

    @Override
    public DERObject toASN1Object()
    {
        ASN1EncodableVector  vec = new ASN1EncodableVector();

        vec.add(version);
        vec.add(rid);
        vec.add(keyEncryptionAlgorithm);
        vec.add(encryptedKey);

        return new DERSequence(vec);
    }
}
