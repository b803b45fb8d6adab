package ru.daltevan.asn1.cmc;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERUTF8String;

/**
 * CMCStatusInfo ::= SEQUENCE { cMCStatus CMCStatus, bodyList SEQUENCE SIZE (1..MAX) OF
 * BodyPartID, statusString UTF8String OPTIONAL, otherInfo CHOICE { failInfo CMCFailInfo,
 * pendInfo PendInfo } OPTIONAL } (RFC 5272).
 */
public class CMCStatusInfo
	extends ASN1Encodable
{
	private ASN1Sequence seq;
	private BigInteger cMCStatus;
	private BodyPartList bodyList;
	private DERUTF8String statusString;
	private BigInteger failInfo;

	private CMCStatusInfo(ASN1Sequence seq)
	{
		this.seq = seq;
		cMCStatus = DERInteger.getInstance(seq.getObjectAt(0)).getValue();
		bodyList = new BodyPartList(ASN1Sequence.getInstance(seq.getObjectAt(1)));
		for (int i = 2; i < seq.size(); i++)
		{
			DEREncodable o = seq.getObjectAt(i);
			if (o instanceof DERUTF8String)
			{
				statusString = (DERUTF8String)o;
			}
			else if (o instanceof DERInteger)
			{
				failInfo = ((DERInteger)o).getValue();
			}
		}
	}

	public static CMCStatusInfo getInstance(Object obj)
	{
		if (obj == null || obj instanceof CMCStatusInfo)
		{
			return (CMCStatusInfo)obj;
		}
		return new CMCStatusInfo(ASN1Sequence.getInstance(obj));
	}

	public BigInteger getCMCStatus()
	{
		return cMCStatus;
	}

	public BodyPartList getBodyPartList()
	{
		return bodyList;
	}

	public DERUTF8String getStatusString()
	{
		return statusString;
	}

	/**
	 * The failInfo of otherInfo, or null when absent (or when otherInfo is a pendInfo).
	 */
	public BigInteger getCMCFailInfo()
	{
		return failInfo;
	}

	public DERObject toASN1Object()
	{
		return seq.getDERObject();
	}
}
