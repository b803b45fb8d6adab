/*
 * Pairs a required CRL hash with an optional CrlIdentifier and encodes the hash first.
 */
package ru.daltevan.asn1.cades;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.esf.OtherHash;

/**
 * CrlValidatedID ::= SEQUENCE { crlHash OtherHash, crlIdentifier CrlIdentifier OPTIONAL }
 * (RFC 5126).
 */
public class CrlValidatedID
	extends ASN1Encodable
{
	private OtherHash crlHash;
	private CrlIdentifier crlIdentifier;

	public CrlValidatedID(OtherHash crlHash, CrlIdentifier crlIdentifier)
	{
		this.crlHash = crlHash;
		this.crlIdentifier = crlIdentifier;
	}

	public DERObject toASN1Object()
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(crlHash);
		// A null identifier is left out, which gives a one-element SEQUENCE holding only the hash.
		if (crlIdentifier != null)
		{
			v.add(crlIdentifier);
		}
		return new DERSequence(v);
	}
}
