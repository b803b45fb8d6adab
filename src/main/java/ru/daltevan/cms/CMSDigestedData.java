/*
 * Wraps a ContentInfo that holds a DigestedData structure, built from a stream, from bytes or from
 * a ready ContentInfo. The constructors only store the structure. The digest is recomputed and
 * compared each time getContent is called, and the inner content is returned only when it matches.
 * getEncoded writes the wrapper back out unchanged.
 */
package ru.daltevan.cms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ru.daltevan.sccsp_obfuscated.DigestedData;

public class CMSDigestedData
{

    ContentInfo digestedData;

    public CMSDigestedData(InputStream is)
        throws CMSInternalException
    {
        this(CMSUtils.readContentInfo(is));
    }

    public CMSDigestedData(ContentInfo sai)
        throws CMSInternalException
    {
        digestedData = sai;
    }

    public CMSDigestedData(byte[] encoded)
        throws CMSInternalException
    {
        this(CMSUtils.readContentInfo(encoded));
    }

    /**
     * return the encapsulated content after checking its digest.
     */
    public byte[] getContent()
        throws CMSInternalException
    {
        // The wrapper is parsed on every call; no parsed form is kept.
        DigestedData     content = DigestedData.getInstance(digestedData.getContent());
        ContentInfo       cont = content.getContentInfo();
        AlgorithmIdentifier alg = content.getDigestAlgorithm();
        // The cast assumes the encapsulated content is an octet string; any other type raises
        // ClassCastException rather than CMSInternalException.
        byte[] res = ((ASN1OctetString)cont.getContent()).getOctets();
        
        byte[] digest;
        // check the digest
        try
        {
            // The provider is asked for the algorithm by its OID string, so it must register that
            // OID as a name or alias.
            digest = MessageDigest.getInstance(alg.getObjectId().toString()).digest(res);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new CMSInternalException("could not get message digest", e);
        }

        // isEqual compares the whole arrays, so a stored digest of a different length also fails.
        if (!MessageDigest.isEqual(digest, content.getDigest().getOctets()))
        {
            throw new CMSInternalException("invalid message digest");
        }

        return res;
    }

    public byte[] getEncoded()
        throws IOException
    {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        ASN1OutputStream    aOut = new ASN1OutputStream(bOut);

        // The whole outer ContentInfo is encoded, not just the inner content.
        aOut.writeObject(digestedData);

        return bOut.toByteArray();
    }
}
