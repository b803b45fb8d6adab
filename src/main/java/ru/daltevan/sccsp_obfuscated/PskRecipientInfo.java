/*
 * ASN.1 model of a pre-shared-key recipient entry: a version, a key identifier octet string and a
 * key encryption algorithm identifier. It is built either by parsing a three-element sequence or
 * from an identifier and an algorithm. toASN1Object encodes the fields back in the same order, so
 * a parsed sequence encodes to the same three fields.
 */
package ru.daltevan.sccsp_obfuscated;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * A PreSharedKey RecipientInfo structure.
 * <p>
 * <pre>
 * PskRecipientInfo ::= SEQUENCE {
 *         version CMSVersion,  -- always set to 0
 *         pskIdentity  OCTET STRING,
 *         keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier }
 * </pre>
 */
public class PskRecipientInfo extends ASN1Encodable
{
    private DERInteger version;

    private DEROctetString keyIdentifier;

    private AlgorithmIdentifier keyEncryptionAlgorithm;


    public PskRecipientInfo(final ASN1Sequence seq)
    {
        // Elements are read by position, and an element of the wrong type raises
        // ClassCastException. The algorithm identifier is converted through
        // AlgorithmIdentifier.getInstance.
        this.version = (DERInteger) seq.getObjectAt(0);
        this.keyIdentifier = (DEROctetString) seq.getObjectAt(1);
        this.keyEncryptionAlgorithm = AlgorithmIdentifier.getInstance(seq.getObjectAt(2));
    }


    public PskRecipientInfo(final DEROctetString pskIdentifier,
                            final AlgorithmIdentifier keyEncryptionAlgorithm)
    {
        // Newly built entries always carry version 0.
        this.version = new DERInteger(0);
        this.keyIdentifier = pskIdentifier;
        this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
    }


    public static PskRecipientInfo getInstance(final Object o)
    {
        // Null and existing instances are returned unchanged; only an ASN1Sequence is parsed, and
        // anything else is rejected.
        if (o == null || o instanceof PskRecipientInfo)
            return (PskRecipientInfo) o;

        if (o instanceof ASN1Sequence)
            return new PskRecipientInfo((ASN1Sequence) o);

        throw new IllegalArgumentException("Invalid PSKRecipientInfo: " + o.getClass().getName());
    }


    public AlgorithmIdentifier getKeyEncryptionAlgorithm()
    {
        return this.keyEncryptionAlgorithm;
    }


    public DEROctetString getKeyIdentifier()
    {
        return this.keyIdentifier;
    }


    /**
     * Produce an object suitable for an ASN1OutputStream.
     * <pre>
     * PSKRecipientInfo ::= SEQUENCE {
     *                     version                      Version,
     *                     keyIdentifier                OCTET STRING,
     *                     keyEncryptionAlgorithm       KeyEncryptionAlgorithmIdentifier
     *                 }
     * </pre>
     *
     * @return a basic ASN.1 object representation.
     */
    @Override
    public DERObject toASN1Object()
    {
        // Field order matches the positions read by the sequence constructor.
        final ASN1EncodableVector v = new ASN1EncodableVector();

        v.add(this.version);
        v.add(this.keyIdentifier);
        v.add(this.keyEncryptionAlgorithm);

        return new DERSequence(v);
    }
}
