package ru.daltevan.sccsp_obfuscated;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1SequenceParser;
import org.bouncycastle.asn1.ASN1SetParser;
import org.bouncycastle.asn1.ASN1TaggedObjectParser;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;

/**
 * Streaming reader of a CMS EncryptedData:
 * <pre>
 * EncryptedData ::= SEQUENCE {
 *     version CMSVersion,
 *     encryptedContentInfo EncryptedContentInfo,
 *     unprotectedAttrs [1] IMPLICIT UnprotectedAttributes OPTIONAL }
 * </pre>
 * The elements must be read in this order.
 */
public class EncryptedDataSequenceParser
{
    private ASN1SequenceParser seq;
    private DERInteger version;

    public EncryptedDataSequenceParser(ASN1SequenceParser seq)
        throws IOException
    {
        this.seq = seq;
        this.version = (DERInteger)seq.readObject();
    }

    public DERInteger getVersion()
    {
        return version;
    }

    public AlgorithmSequenceReader getEncryptedContentInfo()
        throws IOException
    {
        return new AlgorithmSequenceReader((ASN1SequenceParser)seq.readObject());
    }

    /**
     * Returns null when the optional [1] set is absent.
     */
    public ASN1SetParser getUnprotectedAttributes()
        throws IOException
    {
        DEREncodable o = seq.readObject();
        if (o == null)
        {
            return null;
        }
        return (ASN1SetParser)((ASN1TaggedObjectParser)o).getObjectParser(17, false); // SET
    }
}
