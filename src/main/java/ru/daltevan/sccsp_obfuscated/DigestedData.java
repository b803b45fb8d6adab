/*
 * Models a CMS DigestedData structure as four ASN.1 elements: version, digest algorithm,
 * encapsulated content info and digest octets. Instances come either from a decoded sequence or
 * from the three-argument constructor. toASN1Object writes the elements back in the same order the
 * sequence constructor reads them, as a BER sequence, so a parsed value encodes to the same
 * layout.
 */
package ru.daltevan.sccsp_obfuscated;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.BERSequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class DigestedData extends ASN1Encodable
{
    private DERInteger			version;
    private AlgorithmIdentifier digestAlgorithm;
    private ContentInfo         contentInfo;
    private DEROctetString      digest;

    /**
     * Reads the elements by fixed position 0 to 3, with no optional fields; a version or digest of
     * another ASN.1 type fails with ClassCastException, and the version value itself is not
     * checked.
     */
    public DigestedData(
        ASN1Sequence seq)
    {
        version             = (DERInteger)seq.getObjectAt(0);
        digestAlgorithm     = AlgorithmIdentifier.getInstance(seq.getObjectAt(1));
        contentInfo         = ContentInfo.getInstance(seq.getObjectAt(2));
        digest              = (DEROctetString)seq.getObjectAt(3);
    }

    /**
     * Builds a structure for encoding, so version is always set to 0 here.
     */
    public DigestedData(
        AlgorithmIdentifier	digestAlgorithm,
        ContentInfo         contentInfo,
        DEROctetString		digest)
    {
        this.version = new DERInteger(0);
        this.digestAlgorithm = digestAlgorithm;
        this.contentInfo = contentInfo;
        this.digest = digest;
    }

    /**
     * Returns null for null and the same object for an existing instance; any type other than an
     * ASN1Sequence throws IllegalArgumentException.
     */
    public static DigestedData getInstance(
        Object  obj)
    {
        if (obj == null || obj instanceof DigestedData)
        {
            return (DigestedData)obj;
        }
        else if (obj instanceof ASN1Sequence)
        {
            return new DigestedData((ASN1Sequence)obj);
        }

        throw new IllegalArgumentException("Invalid DigestedData: " + obj.getClass().getName());
    }

    public DEROctetString getDigest() {
        return digest;
    }

    public AlgorithmIdentifier getDigestAlgorithm() {
        return digestAlgorithm;
    }

    public ContentInfo getContentInfo() {
        return contentInfo;
    }

    /**
     * The element order must match the parsing constructor, or a value encoded here would be read
     * back into the wrong fields.
     */
    public DERObject toASN1Object()
    {
        ASN1EncodableVector v = new ASN1EncodableVector();

        v.add(version);
        v.add(digestAlgorithm);
        v.add(contentInfo);
        v.add(digest);

        return new BERSequence(v);
    }
}
