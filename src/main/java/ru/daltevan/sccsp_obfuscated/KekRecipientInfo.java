/*
 * Builds and parses the CMS KEKRecipientInfo sequence. One constructor assembles it from parts
 * with the version fixed, and the other reads an already decoded sequence by position.
 * toASN1Object writes the four fields back in that same order.
 */
package ru.daltevan.sccsp_obfuscated;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Recipient with a previously distributed key-encryption key:
 * <pre>
 * KEKRecipientInfo ::= SEQUENCE {
 *     version CMSVersion,  -- always set to 4
 *     kekid KEKIdentifier,
 *     keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier,
 *     encryptedKey EncryptedKey }
 * </pre>
 */
public class KekRecipientInfo extends ASN1Encodable
{
    private DERInteger version;
    private KekIdentifier kekid;
    private AlgorithmIdentifier keyEncryptionAlgorithm;
    private ASN1OctetString encryptedKey;

    public KekRecipientInfo(KekIdentifier kekid, AlgorithmIdentifier keyEncryptionAlgorithm, ASN1OctetString encryptedKey)
    {
        // New instances always carry version 4; parsed ones keep whatever integer the input held.
        this.version = new DERInteger(4);
        this.kekid = kekid;
        this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
        this.encryptedKey = encryptedKey;
    }

    /**
     * Fields are taken strictly by index 0 to 3, so a shorter sequence or an element of the wrong
     * type throws instead of being skipped.
     */
    public KekRecipientInfo(ASN1Sequence seq)
    {
        version = (DERInteger)seq.getObjectAt(0);
        kekid = KekIdentifier.getInstance(seq.getObjectAt(1));
        keyEncryptionAlgorithm = AlgorithmIdentifier.getInstance(seq.getObjectAt(2));
        encryptedKey = (ASN1OctetString)seq.getObjectAt(3);
    }

    /**
     * explicit says whether the tag wraps the sequence or replaces its own tag; it is passed
     * through to ASN1Sequence.getInstance.
     */
    public static KekRecipientInfo getInstance(ASN1TaggedObject obj, boolean explicit)
    {
        return new KekRecipientInfo(ASN1Sequence.getInstance(obj, explicit));
    }

    public KekIdentifier getKekid()
    {
        return kekid;
    }

    public AlgorithmIdentifier getKeyEncryptionAlgorithm()
    {
        return keyEncryptionAlgorithm;
    }

    public ASN1OctetString getEncryptedKey()
    {
        return encryptedKey;
    }

    public DERObject toASN1Object()
    {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(version);
        v.add(kekid);
        v.add(keyEncryptionAlgorithm);
        v.add(encryptedKey);
        return new DERSequence(v);
    }
}
