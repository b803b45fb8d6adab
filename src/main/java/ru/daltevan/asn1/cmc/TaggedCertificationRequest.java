/*
 * Pairs a body part id with a PKCS#10 certification request. It can be built from a long and a
 * request, or parsed from a SEQUENCE with the id at position 0 and the request at position 1. It
 * has no getInstance, so parsing goes through the public sequence constructor.
 */
package ru.daltevan.asn1.cmc;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.CertificationRequest;

/**
 * TaggedCertificationRequest ::= SEQUENCE { bodyPartID BodyPartID,
 * certificationRequest CertificationRequest } (RFC 5272).
 */
public class TaggedCertificationRequest
	extends ASN1Encodable
{
	private DERInteger bodyPartID;
	private CertificationRequest certificationRequest;

	/**
	 * The long id is widened to a DERInteger, so getBodyPartID returns it unchanged.
	 */
	public TaggedCertificationRequest(long bodyPartID, CertificationRequest certificationRequest)
	{
		this.bodyPartID = new DERInteger(BigInteger.valueOf(bodyPartID));
		this.certificationRequest = certificationRequest;
	}

	public TaggedCertificationRequest(ASN1Sequence seq)
	{
		bodyPartID = DERInteger.getInstance(seq.getObjectAt(0));
		certificationRequest = CertificationRequest.getInstance(seq.getObjectAt(1));
	}

	/**
	 * longValue keeps only the low 64 bits, so a parsed id wider than a long comes back truncated.
	 */
	public long getBodyPartID()
	{
		return bodyPartID.getValue().longValue();
	}

	public CertificationRequest getCertificationRequest()
	{
		return certificationRequest;
	}

	public DERObject toASN1Object()
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(bodyPartID);
		v.add(certificationRequest);
		return new DERSequence(v);
	}
}
