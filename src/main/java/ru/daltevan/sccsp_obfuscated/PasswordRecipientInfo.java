/*
 * Models a CMS PasswordRecipientInfo sequence, whose key derivation algorithm is optional and
 * carried under implicit tag [0]. The parsing constructor detects that optional field by whether
 * element 1 is tagged, and shifts the remaining positions accordingly. toASN1Object writes the tag
 * only when the field is set, so a parsed value encodes back to the same layout. Values built in
 * code always get version 0.
 */
package ru.daltevan.sccsp_obfuscated;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class PasswordRecipientInfo
        extends ASN1Encodable
{
    private DERInteger				version;
    private AlgorithmIdentifier		keyDerivationAlgorithm;
    private AlgorithmIdentifier 	encryptionAlgorithm;
    private ASN1OctetString			encryptedKey;

    public PasswordRecipientInfo(
            ASN1Sequence  seq)
    {
        DEREncodable obj;
        version = (DERInteger)seq.getObjectAt(0);

        // Example: {INTEGER, [0] AlgId, AlgId, OCTET STRING} takes this branch with the key at
        // index 3, while {INTEGER, AlgId, OCTET STRING} takes the other branch with the key at
        // index 2 and keyDerivationAlgorithm left null. The tag number is not checked, so any
        // tagged element in this position is treated as the key derivation algorithm.
        if (seq.getObjectAt(1) instanceof ASN1TaggedObject)
        {
            // With explicit set to false, the tag replaces the AlgorithmIdentifier's own SEQUENCE
            // header, matching the implicit tag written by toASN1Object.
            keyDerivationAlgorithm = AlgorithmIdentifier.getInstance(
                    (ASN1TaggedObject)seq.getObjectAt(1), false);

            encryptionAlgorithm = AlgorithmIdentifier.getInstance(
                    seq.getObjectAt(2));

            obj = seq.getObjectAt(3);
        }
        else
        {
            encryptionAlgorithm = AlgorithmIdentifier.getInstance(
                    seq.getObjectAt(1));

            obj = seq.getObjectAt(2);
        }

        // A non-octet-string in the last position throws ClassCastException.
        encryptedKey = (ASN1OctetString)obj;
    }

    /**
     * keyDerivationAlgorithm may be null, and the field is then omitted when encoding.
     */
    public PasswordRecipientInfo(
            AlgorithmIdentifier		keyDerivationAlgorithm,
            AlgorithmIdentifier		encryptionAlgorithm,
            ASN1OctetString			encryptedKey)
    {
        this.version = new DERInteger(0);
        this.keyDerivationAlgorithm = keyDerivationAlgorithm;
        this.encryptionAlgorithm = encryptionAlgorithm;
        this.encryptedKey = encryptedKey;
    }

    public static PasswordRecipientInfo getInstance(
            Object  obj)
    {
        if (obj == null || obj instanceof PasswordRecipientInfo)
        {
            return (PasswordRecipientInfo)obj;
        }

        if (obj instanceof ASN1Sequence)
        {
            return new PasswordRecipientInfo((ASN1Sequence)obj);
        }

        throw new IllegalArgumentException("Invalid PasswordRecipientInfo: " + obj.getClass().getName());
    }

    /**
     * Unwraps a tagged sequence first; explicit tells whether the tag wraps the SEQUENCE or
     * replaces its header.
     */
    public static PasswordRecipientInfo getInstance(
            ASN1TaggedObject  obj,
            boolean           explicit)
    {
        return getInstance(ASN1Sequence.getInstance(obj, explicit));
    }

    public AlgorithmIdentifier getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    public ASN1OctetString getEncryptedKey() {
        return encryptedKey;
    }

    public DERInteger getVersion() {
        return version;
    }

    /**
     * This is the ASN.1 definition for a PasswordRecipientInfo above.
     * <pre>
     *
     *  PasswordRecipientInfo ::= SEQUENCE {
     *       version CMSVersion,   -- Always set to 0
     *       keyDerivationAlgorithm [0] KeyDerivationAlgorithmIdentifier
     *                                OPTIONAL, KeyDerivationAlgorithmIdentifier
     *       ::= AlgorithmIdentifier
     *       keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier
     *       ::= AlgorithmIdentifier
     *       encryptedKey EncryptedKey
     * -- ::= OCTET STRING
     * }
     *
     * </pre>
     * @return ASN1Object
     */
    @Override
    public DERObject toASN1Object()
    {
        ASN1EncodableVector v = new ASN1EncodableVector();

        v.add(version);

        // Omitting the null field keeps the encoding readable by the parsing constructor, which
        // takes the short layout when element 1 is untagged.
        if (keyDerivationAlgorithm != null)
        {
            v.add(new DERTaggedObject(false, 0, keyDerivationAlgorithm));
        }

        v.add(encryptionAlgorithm);
        v.add(encryptedKey);

        // Uses DER, so the output is definite-length, unlike the BER sequence DigestedData writes.
        return new DERSequence(v);
    }
}
