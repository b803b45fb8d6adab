/*
 * Reads and writes an ASN.1 structure that holds a required digest AlgorithmIdentifier plus
 * optional signature and MAC identifiers under implicit context tags [1] and [2]. Objects come
 * from the sequence constructor, the three-argument constructor or getInstance. toASN1Object
 * rebuilds the DER sequence from whichever fields are non-null.
 */
package ru.daltevan.sccsp_obfuscated;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Digest algorithm with optional tagged algorithm identifiers
 */
public class GostDigestParams extends ASN1Encodable {
    /**
     * Encoded as SEQUENCE { digestAlgorithm, [1] signatureAlgorithm OPTIONAL, [2] macAlgorithm
     * OPTIONAL } with implicit tags.
     */
    private AlgorithmIdentifier digestAlgorithm   = null;
    private AlgorithmIdentifier signatureAlgorithm = null;
    private AlgorithmIdentifier macAlgorithm = null;

    /**
     * Creation from Sequence
     */
    public GostDigestParams(ASN1Sequence c) {
        digestAlgorithm = AlgorithmIdentifier.getInstance(c.getObjectAt(0));
        // Parsing allows at most two elements, so only one of [1] and [2] is read; e.g. SEQUENCE {
        // alg, [2] alg } sets only macAlgorithm.
        if (c.size() > 1) {
            // More than two elements is rejected before any tag is examined, so a sequence that
            // carries both [1] and [2] fails here with IllegalArgumentException.
            if (c.size() > 2)
                throw new IllegalArgumentException(
                        "wrong sequence size: " + c.size());
            ASN1TaggedObject taggedObject = ASN1TaggedObject.getInstance(c.getObjectAt(1));
            switch (taggedObject.getTagNo()) {
                case 1:
                    // The false argument reads the tagged content implicitly, which matches the
                    // implicit tagging used by toASN1Object.
                    signatureAlgorithm = AlgorithmIdentifier.getInstance(taggedObject, false);
                    break;
                case 2:
                    macAlgorithm = AlgorithmIdentifier.getInstance(taggedObject, false);
                    break;
                default:
                    // Any tag other than 1 or 2 throws IllegalStateException, not the
                    // IllegalArgumentException used for a wrong size.
                    throw new IllegalStateException("unknown tag: " +
                            taggedObject.getTagNo());
            }
        }
    }

    public GostDigestParams(
            AlgorithmIdentifier digestAlgorithm,
            AlgorithmIdentifier signatureAlgorithm,
            AlgorithmIdentifier macAlgorithm)
    {
        this.digestAlgorithm = digestAlgorithm;
        this.signatureAlgorithm = signatureAlgorithm;
        this.macAlgorithm = macAlgorithm;
    }


    /**
     * Returns an existing instance unchanged and parses an ASN1Sequence. A null argument fails
     * both instanceof tests and then throws NullPointerException from obj.getClass().
     */
    public static GostDigestParams getInstance(Object obj)
    {
        if (obj instanceof GostDigestParams)
            return (GostDigestParams)obj;

        if (obj instanceof ASN1Sequence)
            return new GostDigestParams((ASN1Sequence)obj);

        throw new IllegalArgumentException("Invalid object: " + obj.getClass().getName());
    }

    /**
     * Obtaining the MAC algorithm
     */
    public AlgorithmIdentifier getMacAlgorithm() {
        return macAlgorithm;
    }

    /**
     * Obtaining the algorithm
     */
    public AlgorithmIdentifier getDigestAlgorithm() {
        return digestAlgorithm;
    }

    /**
     * Obtaining the ASN.1 object
     */
    @Override
    public DERObject toASN1Object() {
        ASN1EncodableVector vector = new ASN1EncodableVector();

        // The digest identifier is always written first, unconditionally. The tagged entries
        // follow in tag order, [1] then [2], each only if its field is non-null.
        vector.add(digestAlgorithm);
        if (signatureAlgorithm != null) {
            vector.add(new DERTaggedObject(false, 1, this.signatureAlgorithm));
        }
        if (macAlgorithm != null) {
            vector.add(new DERTaggedObject(false, 2, this.macAlgorithm));
        }

        return new DERSequence(vector);
    }
}
