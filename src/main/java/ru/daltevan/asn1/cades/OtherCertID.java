/*
 * Pairs a required certificate hash with an optional IssuerSerial, hash first.
 */
package ru.daltevan.asn1.cades;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.esf.OtherHash;
import org.bouncycastle.asn1.x509.IssuerSerial;

/**
 * OtherCertID ::= SEQUENCE { otherCertHash OtherHash, issuerSerial IssuerSerial OPTIONAL }
 * (RFC 5126).
 */
public class OtherCertID
	extends ASN1Encodable
{
	private OtherHash otherCertHash;
	private IssuerSerial issuerSerial;

	public OtherCertID(OtherHash otherCertHash, IssuerSerial issuerSerial)
	{
		this.otherCertHash = otherCertHash;
		this.issuerSerial = issuerSerial;
	}

	public DERObject toASN1Object()
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(otherCertHash);
		// With no IssuerSerial, the SEQUENCE holds only the hash.
		if (issuerSerial != null)
		{
			v.add(issuerSerial);
		}
		return new DERSequence(v);
	}
}
