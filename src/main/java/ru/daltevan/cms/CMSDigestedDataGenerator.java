/*
 * Builds a CMS digested-data message in memory. generate writes the content into a buffer, hashes
 * exactly those bytes, and nests the content, the algorithm identifier and the digest in a
 * DigestedData inside an outer ContentInfo. The contentType field sets only the type of the inner
 * content and should be set before generate. The helpers toDerObject and createAlgorithmIdentifier
 * are also used by the streaming subclass.
 */
package ru.daltevan.cms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ru.daltevan.sccsp_obfuscated.DigestedData;

/**
 * General class for generating a CMS digested-data message.
 */
public class CMSDigestedDataGenerator {

	/**
	 * Defaults to plain data; the outer ContentInfo is always typed digestedData whatever this
	 * holds.
	 */
	private DERObjectIdentifier contentType = CMSObjectIdentifiers.data;
	protected DERObject toDerObject(
			byte[] data)
					throws IOException {
		// createAlgorithmIdentifier calls this only with non-null params, so the null branch
		// serves other callers.
		if (data == null)
		{
			return null;
		}
		ByteArrayInputStream inStream = new ByteArrayInputStream(data);
		// Only the first ASN.1 object in the bytes is read; anything after it is ignored.
		return new ASN1InputStream(inStream).readObject();
	}

	protected AlgorithmIdentifier createAlgorithmIdentifier(String digestOID, byte[] params)
		throws IOException
	{
		if (params != null)
		{
			return new AlgorithmIdentifier(new DERObjectIdentifier(digestOID), toDerObject(params));
		}
		else
		{
			return new AlgorithmIdentifier(new DERObjectIdentifier(digestOID));
		}
	}

	/**
	 * Generate a digested data message based on the passed in digestOID.
	 * 
	 * @param content
	 *            the content to be digested
	 * @param digestOID
	 *            the digest algorithm to be used
	 */
	public CMSDigestedData generate(CMSProcessable content, String digestOID)
		throws CMSInternalException 
	{
		try
		{
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();

			content.write(bOut);

			// No parameters are passed, so the identifier carries only the OID.
			AlgorithmIdentifier    algId = createAlgorithmIdentifier(digestOID, null);
			DEROctetString  string = new DEROctetString(bOut.toByteArray());
	
			// compute the digest
			byte[]			digest;

			// The OID is mapped to a provider algorithm name through CMSDigestedHelper before the
			// lookup.
			MessageDigest dig = MessageDigest.getInstance(
					CMSDigestedHelper.INSTANCE.resolveAlgorithmName(digestOID));
			// toByteArray returns a fresh copy each time; the digest covers the same bytes that
			// were stored in the octet string.
			dig.update(bOut.toByteArray());
			digest = dig.digest();
	
			ContentInfo aContent = new ContentInfo(new ASN1ObjectIdentifier(contentType.getId()), string);
			DEROctetString octet = new DEROctetString(digest);
			DigestedData dataSet = new DigestedData(algId, aContent, octet);

			// CMSDigestedData.getContent later unwraps this structure through
			// DigestedData.getInstance.
			ContentInfo contentInfo = new ContentInfo(CMSObjectIdentifiers.digestedData, dataSet);

			return new CMSDigestedData(contentInfo);
		} catch (NoSuchAlgorithmException e) {
			// Raised when the digest OID resolves to a name that no provider offers.
			throw new CMSInternalException("error getting digest.", e);
		} catch (IOException e) {
			// Covers failures of content.write and of building the encoded structures.
			throw new CMSInternalException("exception encoding data.", e);
		}
	}

    public DERObjectIdentifier getContentType() {
		return contentType;
	}
	
	public void setContentType(String contentType) {
		// The string is converted to an OID object here, and generate reuses that object.
		this.contentType=new DERObjectIdentifier(contentType);
	}


}
