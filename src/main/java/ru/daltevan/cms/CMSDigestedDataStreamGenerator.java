package ru.daltevan.cms;

import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.BEROctetStringGenerator;
import org.bouncycastle.asn1.BERSequenceGenerator;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import ru.daltevan.crypto.cms.CMSException;

/**
 * General class for generating a CMS digested-data message as a stream.
 */
public class CMSDigestedDataStreamGenerator extends CMSDigestedDataGenerator {

	private int                 bufferSize;

	public int getBufferSize()
	{
		return bufferSize;
	}

	/**
	 * initialise with the default buffer size
	 */
	public CMSDigestedDataStreamGenerator()
	{
		// The encapsulated octet string is buffered in chunks of 1000 bytes by default; 0 disables
		// buffering.
		bufferSize        = 1000;
	}
	
	/**
	 * Set the buffer size used when writing the encapsulated octet string;
	 * 0 means no buffering.
	 * 
	 * @param bufferSize length of octets to buffer the data.
	 */
	public void setBufferSize(
			int        bufferSize)
	{
		this.bufferSize = bufferSize;
	}
	
	/**
	 * Open the output stream to hold the digested data
	 *
	 * @param out
	 *            stream in which the digested data object is to be written.
	 * @param digestOid
	 *            the digest algorithm to use
	 * @throws CMSException for encapsulation errors
	 */
	public OutputStream open(
			OutputStream        out,
			String digestOid)
					throws CMSException {
		try {

			// Writes the ContentInfo SEQUENCE with the digestedData OID. It then opens the content
			// as an explicit [0] SEQUENCE holding version 0 and the digest algorithm identifier.
			BERSequenceGenerator pkgGen = new BERSequenceGenerator(out);

			pkgGen.addObject(CMSObjectIdentifiers.digestedData);

			BERSequenceGenerator digGen = new BERSequenceGenerator(pkgGen.getRawOutputStream(), 0, true);

			digGen.addObject(new DERInteger(0));

			ASN1Encodable digestAlgID = createAlgorithmIdentifier(digestOid, null);
			// The digest name is resolved through CMSSignedHelper, while the raw OID goes into the
			// algorithm identifier.
			String alg = CMSSignedHelper.INSTANCE.getDigestName(digestOid);

			//
			// Write DigestAlgID
			//
			digGen.getRawOutputStream().write(digestAlgID.getEncoded());

			//
			// Write encapsulated content info
			//
			BERSequenceGenerator cGen = new BERSequenceGenerator(digGen.getRawOutputStream());
			
			// The encapsulated content type comes from setContentType and defaults to data.
			cGen.addObject(getContentType());

			MessageDigest dig = MessageDigest.getInstance(alg);
			
	        DigestOutputStream octetStream;
	        // The content is written as a BER octet string, so its total length does not need to
	        // be known in advance.
	        BEROctetStringGenerator octGen = new BEROctetStringGenerator(cGen.getRawOutputStream(), 0, true);

			if (bufferSize != 0)
			{

				octetStream = new DigestOutputStream(octGen.getOctetOutputStream(new byte[bufferSize]),dig);
			
			}
			else
			{
				octetStream = new DigestOutputStream(octGen.getOctetOutputStream(),dig);
				
			}

		
			// Nothing is complete until the returned stream is closed. Only close writes the
			// digest and ends the open sequences.
			return new CmsDigestedDataOutputStream(octetStream, pkgGen, digGen, cGen);
		} catch (NoSuchAlgorithmException e) {
			throw new CMSException("error getting digest", e);
		} catch (IOException e) { 
			throw new CMSException("exception encoding data", e);
		}
	}

	private class CmsDigestedDataOutputStream extends OutputStream {

		private final DigestOutputStream digestStream;
		private final BERSequenceGenerator outerSequence;
		private final BERSequenceGenerator versionSequence;
		private final BERSequenceGenerator contentSequence;

		public CmsDigestedDataOutputStream(DigestOutputStream digestStream, BERSequenceGenerator outerSequence,
				BERSequenceGenerator versionSequence, BERSequenceGenerator contentSequence) {
			this.digestStream = digestStream;
			this.outerSequence = outerSequence;
			this.versionSequence = versionSequence;
			this.contentSequence = contentSequence;
		}

		/**
		 * Order matters here. The digest is taken over all bytes written, and then the octet
		 * string and the content sequence are closed. The digest OCTET STRING is written next,
		 * after the content, as DigestedData orders its fields. Finally the two enclosing
		 * sequences are ended, inner first.
		 */
		@Override
		public void close() throws IOException {
			//
			// Finish Inner Sequence (encapContentInfo)
			//
			byte[] mac = digestStream.getMessageDigest().digest();
			digestStream.close();

			contentSequence.close();
			//
			// Write Digest
			//
			versionSequence.getRawOutputStream().write(new DEROctetString(mac).getEncoded());
			versionSequence.close();
			outerSequence.close();
		}

		/**
		 * Every write passes through the digest stream, so each content byte is hashed as it is
		 * encoded.
		 */
		@Override
		public void write(int b) throws IOException {
			this.digestStream.write(b);
		}

		@Override
		public void write(byte[] buffer) throws IOException {
			this.digestStream.write(buffer);
		}

		@Override
		public void write(byte[] buffer, int offset, int length) throws IOException {
			this.digestStream.write(buffer, offset, length);

		}

	}

}
