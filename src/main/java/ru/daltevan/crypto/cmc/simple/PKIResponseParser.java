package ru.daltevan.crypto.cmc.simple;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERInteger;
import ru.daltevan.asn1.cmc.CMCObjectIdentifiers;
import ru.daltevan.asn1.cmc.PKIResponse;
import ru.daltevan.asn1.cmc.TaggedAttribute;

/**
 * PKIResponse parser.
 */
public class PKIResponseParser
{
	/**
	 * Sentinel body part id that makes the lookup match the first status entry.
	 */
	private static int noBodyPartId = -1;
	private PKIResponse response;

	/**
	 * Read encoded PKIResponse
	 * 
	 * @param encoded
	 *            stream to read the response from
	 * @throws IOException
	 *             when encoding is corrupted
	 */
	public PKIResponseParser(InputStream encoded) throws IOException
	{
		ASN1InputStream ais = new ASN1InputStream(encoded);
		response = PKIResponse.getInstance(ais.readObject());
		// The stream passed in is closed as well, since ASN1InputStream wraps it.
		ais.close();
	}

	/**
	 * Read encoded PKIResponse
	 * 
	 * @param encoded
	 *            encoded response
	 * @throws IOException
	 *             when encoding is corrupted
	 */
	public PKIResponseParser(byte[] encoded) throws IOException
	{
		ASN1InputStream ais = new ASN1InputStream(encoded);
		response = PKIResponse.getInstance(ais.readObject());
		ais.close();
	}

	/**
	 * Gets first CMCStatusInfo object.
	 * 
	 * @return CMCStatusInfo.
	 */
	public CMCStatusInfo getCMCStatusInfo()
	{
		return getCMCStatusInfo(noBodyPartId);
	}

	/**
	 * Gets CMCStatusInfo object for given bodyPartId.
	 * 
	 * @param bodyPartId
	 *            pass -1 to get first CMCStatusInfo object.
	 * @return CMCStatusInfo.
	 */
	public CMCStatusInfo getCMCStatusInfo(long bodyPartId)
	{
		TaggedAttribute[] controlSequence = response.getControlSequence();
		DERInteger bpid;
		// With the sentinel, bpid is null and the body part list is not checked.
		if (bodyPartId == noBodyPartId)
			bpid = null;
		else
			bpid = new DERInteger(BigInteger.valueOf(bodyPartId));
		if (controlSequence != null)
		{
			for (int i = 0; i < controlSequence.length; i++)
			{
				if (!controlSequence[i].getAttrType().getId().equals(
						CMCObjectIdentifiers.id_cmc_statusInfo.getId()))
					continue;
				Enumeration en = controlSequence[i].getAttrValues().getObjects();
				// Status attributes with no values are skipped, and only the first value of each
				// is examined.
				if (!en.hasMoreElements())
					continue;
				ru.daltevan.asn1.cmc.CMCStatusInfo info = ru.daltevan.asn1.cmc.CMCStatusInfo.getInstance(en.nextElement());
				if (bpid == null)
					return new CMCStatusInfo(info);
				// The match compares ASN.1 integers, so the long is wrapped in a DERInteger first.
				if (info.getBodyPartList().getList().contains(bpid))
					return new CMCStatusInfo(info);
			}
		}
		// Null when no status entry matches or the response has no control sequence.
		return null;
	}

	/**
	 * Gets transactionId from the response.
	 * 
	 * @return transactionId or null if the response contains no transactionId attribute.
	 */
	public BigInteger getTransactionId()
	{
		TaggedAttribute[] controlSequence = response.getControlSequence();
		if (controlSequence != null)
		{
			for (int i = 0; i < controlSequence.length; i++)
			{
				if (!controlSequence[i].getAttrType().getId().equals(
						CMCObjectIdentifiers.id_cmc_transactionId.getId()))
					continue;
				// Returns the first transactionId attribute's first value.
				return ((DERInteger)controlSequence[i].getAttrValues().getObjectAt(0)).getValue();
			}
		}
		return null;
	}
}
