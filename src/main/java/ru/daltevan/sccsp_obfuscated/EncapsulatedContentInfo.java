package ru.daltevan.sccsp_obfuscated;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1SequenceParser;
import org.bouncycastle.asn1.cms.ContentInfoParser;

/**
 * Streaming reader of an (encapsulated) content info: the content type, then the [0] content.
 */
public class EncapsulatedContentInfo extends ContentInfoParser
{
    public EncapsulatedContentInfo(ASN1SequenceParser seq)
        throws IOException
    {
        super(seq);
    }
}
