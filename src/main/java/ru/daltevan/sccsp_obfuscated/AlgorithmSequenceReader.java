package ru.daltevan.sccsp_obfuscated;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1SequenceParser;
import org.bouncycastle.asn1.cms.EncryptedContentInfoParser;

/**
 * Streaming reader of an EncryptedContentInfo: content type, content encryption algorithm, then
 * the [0] encrypted content.
 */
public class AlgorithmSequenceReader extends EncryptedContentInfoParser
{
    public AlgorithmSequenceReader(ASN1SequenceParser seq)
        throws IOException
    {
        super(seq);
    }
}
