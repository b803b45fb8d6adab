package ru.daltevan.cms;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1SequenceParser;
import org.bouncycastle.asn1.ASN1StreamParser;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import ru.daltevan.sccsp_obfuscated.EncapsulatedContentInfo;

/**
 * The basic class that reads and holds content info.
 */
public class CMSContentInfoParser
{
    protected InputStream        input;
    protected EncapsulatedContentInfo contentInfo;
    protected DERObjectIdentifier   contentTypeOid;

    /**
     * Basic constructor - construct from a stream
     * 
     * @param input
     *            the stream
     * @throws CMSInternalException
     *             for invalid or corrupt content.
     */
    public CMSContentInfoParser(
        InputStream    input)
        throws CMSInternalException
    {
        this.input = input;

        try
        {
            // A null stream is reported the same way as a read failure, as CMSInternalException.
            if (input == null)
            {
                throw new IOException();
            }

            // The read limit comes from CMSUtils and applies to everything parsed from this
            // stream.
            ASN1StreamParser aSN1StreamParser = new ASN1StreamParser(input, CMSUtils.getReadLimit());

            // The top-level object must be a SEQUENCE. Anything else raises ClassCastException,
            // which is reported as "unexpected object".
            ASN1SequenceParser aSN1SequenceParser = (ASN1SequenceParser)aSN1StreamParser.readObject();

            // An empty stream yields null here.
            if (aSN1SequenceParser == null)
            {
                throw new IOException();
            }

            contentInfo     = new EncapsulatedContentInfo(aSN1SequenceParser);
            contentTypeOid = contentInfo.getContentType();
        }
        catch (IOException e)
        {
            throw new CMSInternalException("IOException while reading content", e);
        }
        catch (ClassCastException e)
        {
            throw new CMSInternalException("unexpected object", e);
        }
    }
  
    /**
     * Closes the parser; the base implementation does nothing.
     * 
     * @throws IOException
     *             on I/O error.
     */
    public void close()
    throws IOException
    {
    }

    /**
     * Returns the OID of the contents type
     * 
     * @return contentType
     */
    public String getContentType()
    {
        
        // When no content type was read, the content is treated as plain data.
        if (contentTypeOid != null)
        {
            return contentTypeOid.getId();
        }
        else
        {
            return CMSObjectIdentifiers.data.getId();
        }
    }

}
