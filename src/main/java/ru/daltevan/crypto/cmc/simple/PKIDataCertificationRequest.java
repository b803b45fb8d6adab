package ru.daltevan.crypto.cmc.simple;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import ru.daltevan.asn1.cmc.CMCObjectIdentifiers;
import ru.daltevan.asn1.cmc.PKIData;
import ru.daltevan.asn1.cmc.PKIDataGenerator;
import ru.daltevan.asn1.cmc.TaggedAttribute;
import ru.daltevan.asn1.cmc.TaggedCertificationRequest;
import ru.daltevan.asn1.cmc.TaggedRequest;
import ru.daltevan.asn1.cmc.TransactionId;
import ru.daltevan.crypto.pkcs10.CertificationRequest;
import ru.daltevan.sccsp_obfuscated.RandomBytes;

/**
 * PKIData wrapper for certification request. Automatically generates
 * transactionId of the given length.
 */
public class PKIDataCertificationRequest
{
	/**
	 * Default length in octets of a generated transactionId; 0 or less leaves the attribute out.
	 */
	private int transactionIdLength = 4;
	private BigInteger transactionId;
	private CertificationRequest certificationRequest;
	private long bodyPartId;

	/**
	 * Parses encoded PKIData.
	 * 
	 * @param input
	 *            InputStream to read data from.
	 * @throws IOException
	 *             when encoding is corrupted.
	 */
	public PKIDataCertificationRequest(InputStream input) throws IOException
	{
		// The certification request constructor leaves transactionId null, so one is generated in
		// getEncoded.
		PKIData pkiData = PKIData.getInstance((new ASN1InputStream(input)).readObject());
		TaggedAttribute[] controlSequence = pkiData.getControlSequence();
		if (controlSequence != null)
		{
			for (int i = 0; i < controlSequence.length; i++)
			{
				if (controlSequence[i].getAttrType().getId().equals(
						CMCObjectIdentifiers.id_cmc_transactionId.getId()))
				{
					// Only the first transactionId attribute is used.
					transactionId = ((DERInteger)controlSequence[i].getAttrValues().getObjectAt(0)).getValue();
					// The length is set to the value's two's-complement byte length, so
					// re-encoding keeps the attribute.
					transactionIdLength = transactionId.toByteArray().length;
					break;
				}
			}
		}
		TaggedRequest[] taggedReq = pkiData.getReqSequence();
		if (taggedReq == null || taggedReq.length == 0)
			throw new IOException("PKIData does not contain any certification request");
		// Only the first request in the sequence is read; any others are ignored.
		TaggedRequest req = TaggedRequest.getInstance((new ASN1InputStream(taggedReq[0].getEncoded())).readObject());
		certificationRequest = new CertificationRequest(req.getCertificationRequest().getDEREncoded());
		bodyPartId = req.getBodyPartID();
	}

	/**
	 * transactionId and bodyPartId stay unset until getEncoded.
	 */
	public PKIDataCertificationRequest(CertificationRequest certReq)
	{
		certificationRequest = certReq;
	}

	/**
	 * Parses encoded PKIData.
	 * 
	 * @param encoded
	 *            bytearray to read data from.
	 * @throws IOException
	 *             when encoding is corrupted.
	 */
	public PKIDataCertificationRequest(byte[] encoded) throws IOException
	{
		this(new ByteArrayInputStream(encoded));
	}

	public long getBodyPartId()
	{
		return bodyPartId;
	}

	/**
	 * Gets certification request data.
	 * 
	 * @return certification request data.
	 */
	public CertificationRequest getCertificationRequest()
	{
		return certificationRequest;
	}

	public byte[] getEncoded() throws IOException
	{
		// Body part ids are renumbered on every call: the transactionId gets 1, the request gets
		// 2, or 1 if there is no transactionId.
		bodyPartId = 1;
		TaggedAttribute taggedAttribute = null;
		if (transactionIdLength > 0)
		{
			if (transactionId == null)
			{
				// Generated once and kept, so repeated calls encode the same id.
				// BigInteger(byte[]) reads the bytes as signed, so the value can be negative.
				byte[] transactionIdBytes = RandomBytes.randomBytes(transactionIdLength);
				transactionId = new BigInteger(transactionIdBytes);
			}
			TransactionId trid = new TransactionId(transactionId);
			taggedAttribute = new TaggedAttribute(bodyPartId++,
				CMCObjectIdentifiers.id_cmc_transactionId, trid);
		}
		// The request is re-encoded from certificationRequest; the body part id read by the
		// parsing constructor is not reused.
		ByteArrayInputStream encoded = new ByteArrayInputStream(certificationRequest.getEncoded());
		ASN1InputStream ais = new ASN1InputStream(encoded);
		TaggedCertificationRequest taggedReq = new TaggedCertificationRequest(bodyPartId++,
			new org.bouncycastle.asn1.pkcs.CertificationRequest((ASN1Sequence)ais.readObject()));
		TaggedRequest tcr = new TaggedRequest(taggedReq);
		PKIDataGenerator pkiDataGenerator = new PKIDataGenerator();
		if (taggedAttribute != null)
			pkiDataGenerator.addTagedAttribute(taggedAttribute);
		pkiDataGenerator.addTagedRequest(tcr);
		PKIData pkiData = pkiDataGenerator.generate();
		return pkiData.getEncoded();
	}

	public BigInteger getTransactionId()
	{
		return transactionId;
	}

	public int getTransactionIdLength()
	{
		return transactionIdLength;
	}

	/**
	 * Set length of transactionId randomly generated by {@link #getEncoded()} method when no transactionId is set yet.
	 * Default is 4. Set 0 if you don't want the transactionId to be included.
	 * 
	 * @param transactionIdLength
	 *            length of transactionId in octets.
	 */
	public void setTransactionIdLength(int transactionIdLength)
	{
		this.transactionIdLength = transactionIdLength;
	}
}
