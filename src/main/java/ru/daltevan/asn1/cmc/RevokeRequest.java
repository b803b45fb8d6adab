/*
 * Builds or parses a certificate revocation request. The public constructor fills issuer, serial
 * and reason, and the setters add the optional parts. getInstance parses an existing SEQUENCE.
 * Encoding always writes the three required elements, then whichever optional ones are set, in a
 * fixed order.
 */
package ru.daltevan.asn1.cmc;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DEREnumerated;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.X509Name;

/**
 * RevokeRequest ::= SEQUENCE { issuerName Name, serialNumber INTEGER, reason CRLReason,
 * invalidityDate GeneralizedTime OPTIONAL, passphrase OCTET STRING OPTIONAL,
 * comment UTF8String OPTIONAL } (RFC 5272).
 */
public class RevokeRequest
	extends ASN1Encodable
{
	private X509Name issuerName;
	private DERInteger serialNumber;
	private CRLReason reason;
	private DERGeneralizedTime invalidityDate;
	/**
	 * Holds the OCTET STRING that the definition calls passphrase.
	 */
	private ASN1OctetString sharedSecret;
	private DERUTF8String comment;

	/**
	 * The issuer is converted through its DER encoding into an X509Name; a failure to parse those
	 * bytes is rethrown as IllegalArgumentException.
	 */
	public RevokeRequest(X500Principal issuer, BigInteger serialNumber, CRLReason reason)
	{
		try
		{
			this.issuerName = X509Name.getInstance(ASN1Object.fromByteArray(issuer.getEncoded()));
		}
		catch (IOException e)
		{
			throw new IllegalArgumentException("invalid issuer name encoding", e);
		}
		this.serialNumber = new DERInteger(serialNumber);
		this.reason = reason;
	}

	/**
	 * The first three elements are read by position and the rest by type, so optional parts are
	 * recognised in any order. If a type repeats, the last one wins. For example, [name, 5,
	 * reason, UTF8 "x"] leaves invalidityDate and sharedSecret null and sets comment to "x".
	 */
	private RevokeRequest(ASN1Sequence seq)
	{
		issuerName = X509Name.getInstance(seq.getObjectAt(0));
		serialNumber = DERInteger.getInstance(seq.getObjectAt(1));
		// The reason is read as an ENUMERATED and then wrapped as a CRLReason.
		reason = new CRLReason(DEREnumerated.getInstance(seq.getObjectAt(2)));
		for (int i = 3; i < seq.size(); i++)
		{
			DEREncodable o = seq.getObjectAt(i);
			if (o instanceof DERGeneralizedTime)
			{
				invalidityDate = (DERGeneralizedTime)o;
			}
			else if (o instanceof ASN1OctetString)
			{
				sharedSecret = (ASN1OctetString)o;
			}
			else if (o instanceof DERUTF8String)
			{
				comment = (DERUTF8String)o;
			}
		}
	}

	public static RevokeRequest getInstance(Object obj)
	{
		if (obj == null || obj instanceof RevokeRequest)
		{
			return (RevokeRequest)obj;
		}
		return new RevokeRequest(ASN1Sequence.getInstance(obj));
	}

	public X509Name getIssuerName()
	{
		return issuerName;
	}

	public DERInteger getSerialNumber()
	{
		return serialNumber;
	}

	public CRLReason getReason()
	{
		return reason;
	}

	public DERGeneralizedTime getInvalidityDate()
	{
		return invalidityDate;
	}

	/**
	 * Each setter replaces any value that was parsed or set before.
	 */
	public void setInvalidityDate(Date invalidityDate)
	{
		this.invalidityDate = new DERGeneralizedTime(invalidityDate);
	}

	public ASN1OctetString getSharedSecret()
	{
		return sharedSecret;
	}

	public void setSharedSecret(byte[] sharedSecret)
	{
		this.sharedSecret = new DEROctetString(sharedSecret);
	}

	public DERUTF8String getComment()
	{
		return comment;
	}

	public void setComment(String comment)
	{
		this.comment = new DERUTF8String(comment);
	}

	/**
	 * Optional parts are written as date, secret, comment; a parsed input that had them in another
	 * order is re-encoded in this order.
	 */
	public DERObject toASN1Object()
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(issuerName);
		v.add(serialNumber);
		v.add(reason);
		if (invalidityDate != null)
		{
			v.add(invalidityDate);
		}
		if (sharedSecret != null)
		{
			v.add(sharedSecret);
		}
		if (comment != null)
		{
			v.add(comment);
		}
		return new DERSequence(v);
	}
}
