package ru.daltevan.asn1.cades;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;

/**
 * CompleteRevocationRefs ::= SEQUENCE OF CrlOcspRef (RFC 5126). Entries are kept in the order added.
 */
public class CompleteRevocationRefs
	extends ASN1Encodable
{
	private ASN1EncodableVector refs = new ASN1EncodableVector();

	public void add(CrlOcspRef value)
	{
		refs.add(value);
	}

	public DERObject toASN1Object()
	{
		return new DERSequence(refs);
	}
}
