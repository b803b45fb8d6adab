/*
 * Builds and parses a CMC PKIData message that carries one revocation request as a control
 * attribute, optionally preceded by a transaction id attribute. The parsing constructors walk the
 * control sequence and fill the fields. The other constructors take an issuer and serial number,
 * and setters supply the reason, date, shared secret and comment. getEncoded assembles the message
 * from these fields, numbering body parts from 1 in the order the attributes are added. Once
 * revokeRequest exists, whether parsed or built by a first getEncoded call, it is reused as is, so
 * later setter calls do not change the encoding.
 */
package ru.daltevan.crypto.cmc.simple;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERInteger;
import ru.daltevan.asn1.cmc.CMCObjectIdentifiers;
import ru.daltevan.asn1.cmc.PKIData;
import ru.daltevan.asn1.cmc.PKIDataGenerator;
import ru.daltevan.asn1.cmc.RevokeRequest;
import ru.daltevan.asn1.cmc.TaggedAttribute;
import ru.daltevan.asn1.cmc.TransactionId;
import org.bouncycastle.asn1.x509.CRLReason;
import ru.daltevan.sccsp_obfuscated.RandomBytes;
import ru.daltevan.util.Util;

/**
 * PKIData wrapper for RevokeRequest object.
 */
public class PKIDataRevokeRequest
{
	/**
	 * Passed to CRLReason only when getEncoded builds a new request; parsing replaces it with the
	 * reason that was read.
	 */
	private int reason = 1;
	private RevokeRequest revokeRequest;
	private X500Principal issuer;
	private BigInteger serialNumber;
	private Date invalidityDate;
	/**
	 * Number of random octets getEncoded draws when no transaction id is set; zero or less leaves
	 * the transaction id attribute out.
	 */
	private int transactionIdLength = 4;
	private byte[] sharedSecret;
	private String comment;
	private BigInteger transactionId;
	/**
	 * After parsing, this holds the revoke attribute's id; getEncoded leaves the next unused
	 * number here, e.g. 3 when a transaction id precedes the request.
	 */
	private long bodyPartId;

	/**
	 * Parses encoded PKIData.
	 * 
	 * @param input
	 *            InputStream to read data from.
	 * @throws IOException
	 *             when encoding is corrupted.
	 */
	public PKIDataRevokeRequest(InputStream input) throws IOException
	{
		PKIData pkiData = PKIData.getInstance((new ASN1InputStream(input)).readObject());
		TaggedAttribute[] controlSequence = pkiData.getControlSequence();
		// With no control sequence, every field keeps its default and revokeRequest stays null.
		if (controlSequence == null)
			return;
		// The loop never stops early, so a later attribute of the same type overwrites values from
		// an earlier one.
		for (int i = 0; i < controlSequence.length; i++)
		{
			if (controlSequence[i].getAttrType().getId().equals(
					CMCObjectIdentifiers.id_cmc_transactionId.getId()))
			{
				transactionId = ((DERInteger)controlSequence[i].getAttrValues().getObjectAt(0)).getValue();
				transactionIdLength = transactionId.toByteArray().length;
			}
			else if (controlSequence[i].getAttrType().getId().equals(
					CMCObjectIdentifiers.id_cmc_revokeRequest.getId()))
			{
				bodyPartId = controlSequence[i].getBodyPartID();
				// Only the first attribute value is read; any further values are ignored.
				revokeRequest = RevokeRequest.getInstance(controlSequence[i].getAttrValues().getObjectAt(0));
				issuer = new X500Principal(revokeRequest.getIssuerName().getEncoded());
				serialNumber = revokeRequest.getSerialNumber().getValue();
				reason = revokeRequest.getReason().getValue().intValue();
				if (revokeRequest.getInvalidityDate() != null)
				{
					try
					{
						invalidityDate = revokeRequest.getInvalidityDate().getDate();
					}
					catch (ParseException e)
					{
						// Wrapping the parse error keeps IOException as the single failure type
						// for bad encodings.
						throw new IOException("error while parsing invalidity date", e);
					}
				}
				if (revokeRequest.getComment() != null)
				{
					comment = revokeRequest.getComment().getString();
				}
				if (revokeRequest.getSharedSecret() != null)
				{
					sharedSecret = revokeRequest.getSharedSecret().getOctets();
				}
			}
		}
	}

	public PKIDataRevokeRequest(X500Principal issuer, BigInteger serialNumber)
	{
		this.issuer = issuer;
		this.serialNumber = serialNumber;
	}

	public PKIDataRevokeRequest(X509Certificate cert)
	{
		this(cert.getIssuerX500Principal(), cert.getSerialNumber());
	}

	/**
	 * Parses encoded PKIData.
	 * 
	 * @param encoded
	 *            bytearray to read data from.
	 * @throws IOException
	 *             when encoding is corrupted.
	 */
	public PKIDataRevokeRequest(byte[] encoded) throws IOException
	{
		this(new ByteArrayInputStream(encoded));
	}

	@Override
	protected void finalize() throws Throwable
	{
		// Receives the same array that was passed to setSharedSecret or read during parsing, not a
		// copy.
		Util.destroy(sharedSecret);
		super.finalize();
	}

	/**
	 * Gets bodyPartId.
	 * 
	 * @return bodyPartId
	 */
	public long getBodyPartId()
	{
		return bodyPartId;
	}

	/**
	 * Gets encoded PKIData.
	 * 
	 * @return pkidata.
	 * @throws IOException
	 */
	public byte[] getEncoded() throws IOException
	{
		// Numbering restarts on every call, so repeated encodings assign the same body part ids.
		bodyPartId = 1;
		TaggedAttribute taggedAttribute1 = null;
		if (transactionIdLength > 0)
		{
			if (transactionId == null)
			{
				byte[] transactionIdBytes = RandomBytes.randomBytes(transactionIdLength);
				// The bytes are read as signed two's complement, so the id may be negative; it is
				// kept in the field for later calls.
				transactionId = new BigInteger(transactionIdBytes);
			}
			TransactionId trid = new TransactionId(transactionId);
			taggedAttribute1 = new TaggedAttribute(bodyPartId++,
				CMCObjectIdentifiers.id_cmc_transactionId, trid);
		}
		// Built at most once, so setters called after the first encoding have no effect on later
		// output.
		if (revokeRequest == null)
		{
			revokeRequest = new RevokeRequest(issuer, serialNumber, new CRLReason(reason));
			if (invalidityDate != null)
			{
				revokeRequest.setInvalidityDate(invalidityDate);
			}
			if (sharedSecret != null)
			{
				revokeRequest.setSharedSecret(sharedSecret);
			}
			if (comment != null)
			{
				revokeRequest.setComment(comment);
			}
		}
		// Gets id 2 when a transaction id attribute took id 1, otherwise id 1.
		TaggedAttribute taggedAttribute2 = new TaggedAttribute(bodyPartId++,
			CMCObjectIdentifiers.id_cmc_revokeRequest, revokeRequest);
		PKIDataGenerator pkiDataGenerator = new PKIDataGenerator();
		// The transaction id is added first, matching its lower body part number.
		if (taggedAttribute1 != null)
			pkiDataGenerator.addTagedAttribute(taggedAttribute1);
		pkiDataGenerator.addTagedAttribute(taggedAttribute2);
		PKIData pkiData = pkiDataGenerator.generate();
		return pkiData.getEncoded();
	}

	/**
	 * Gets revocation request.
	 * 
	 * @return request.
	 */
	public RevokeRequest getRevReq()
	{
		return revokeRequest;
	}

	public BigInteger getTransactionId()
	{
		return transactionId;
	}

	public int getTransactionIdLength()
	{
		return transactionIdLength;
	}

	public void setComment(String comment)
	{
		this.comment = comment;
	}

	public void setInvalidityDate(Date invalidityDate)
	{
		this.invalidityDate = invalidityDate;
	}

	public void setReason(int reason)
	{
		this.reason = reason;
	}

	public void setSharedSecret(byte[] sharedSecret)
	{
		this.sharedSecret = sharedSecret;
	}

	public void setTransactionIdLength(int transactionIdLength)
	{
		this.transactionIdLength = transactionIdLength;
	}
}
