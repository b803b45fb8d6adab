package ru.daltevan.cms;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1OctetStringParser;
import org.bouncycastle.asn1.ASN1SequenceParser;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ru.daltevan.sccsp_obfuscated.DigestedDataParser;
import ru.daltevan.sccsp_obfuscated.EncapsulatedContentInfo;
import ru.daltevan.sccsp_obfuscated.NamedBufferedStream;

/**
 * Class for reading a CMS Digested Data message.
 */
public class CMSDigestedDataParser extends CMSContentInfoParser
{
	private MessageDigest digest;
	private boolean _verified = false;

	private AlgorithmIdentifier digestAlgorithm;
	private EncapsulatedContentInfo encapContentInfo;
	
	DigestedDataParser digestedData;

	public CMSDigestedDataParser(InputStream stream)
		throws CMSInternalException, IOException
	{
		// The super constructor has already consumed the outer ContentInfo header.
		super(stream);

		// 16 - SEQUENCE tag
		digestedData = new DigestedDataParser((ASN1SequenceParser)contentInfo.getContent(16));
		
		// Fields are read in encoding order, so the digest algorithm has to be read before the
		// encapsulated content info.
		digestAlgorithm = digestedData.readDigestAlgorithm();
	
		encapContentInfo = digestedData.readSignerInfo();

		// 4 - OCTET STRING tag
		ASN1OctetStringParser octs = (ASN1OctetStringParser)encapContentInfo.getContent(4);

		// From here on, input yields only the encapsulated octets, not the rest of the message.
		this.input = octs.getOctetStream();
	}
	
	public CMSDigestedDataParser(byte[] digestedData)
	throws CMSInternalException, IOException
	{
			this(new ByteArrayInputStream(digestedData));
	}

	public InputStream getContentStream()
	throws Exception
	{
	    // Call this, and read the returned stream to its end, before close. The digest covers only
	    // the bytes that were actually read.
	    this.digest = (MessageDigest.getInstance(this.getDigestionAlgOID()));

		return new NamedBufferedStream(new DigestInputStream(input,digest)).getWrappedStream();
	}

	@Override
	public void close()
		throws IOException
	{
		// close depends on the digest that getContentStream sets up.
		if (digest == null)
		{
			throw new IllegalStateException("message digest not initialized");
		}

		// The stored digest follows the content in the stream, so it can be read only after the
		// content has been consumed.
		ASN1OctetString securityDataObjectDigest = digestedData.readContent();
		byte[] computed = digest.digest();

		if (!Arrays.equals(securityDataObjectDigest.getOctets(), computed))
		{
			throw new IOException("invalid message digest");
		}
		// This is set only when the digests match. Otherwise close throws and isVerified stays
		// false.
		this._verified = true;
	}



	/**
	 * return the object identifier (OID) for the digested content.
	 * @return OID of the digested content type
	 */
	public String getDigestedContentType()
	{
		return encapContentInfo.getContentType().getId();
	}

	/**
	 * return the object identifier (OID) for the digestion algorithm. 
	 * @return OID of the digest algorithm
	 */
	public String getDigestionAlgOID()
	{
		return digestAlgorithm.getObjectId().toString();
	}

	/**
	 * return true if the message verified successfully.
	 */
	public boolean isVerified()
	{
		return this._verified;
	}

	
	}
