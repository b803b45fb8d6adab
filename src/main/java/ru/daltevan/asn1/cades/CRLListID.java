package ru.daltevan.asn1.cades;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;

/**
 * CRLListID ::= SEQUENCE { crls SEQUENCE OF CrlValidatedID } (RFC 5126). Entries are kept in the order added.
 */
public class CRLListID
	extends ASN1Encodable
{
	private ASN1EncodableVector crls = new ASN1EncodableVector();

	public void add(CrlValidatedID value)
	{
		crls.add(value);
	}

	public DERObject toASN1Object()
	{
		return new DERSequence(new DERSequence(crls));
	}
}
