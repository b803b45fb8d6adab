package ru.daltevan.asn1.cades;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.esf.OcspResponsesID;

/**
 * OcspListID ::= SEQUENCE { ocspResponses SEQUENCE OF OcspResponsesID } (RFC 5126). Entries are kept in the order added.
 */
public class OcspListID
	extends ASN1Encodable
{
	private ASN1EncodableVector ocspResponses = new ASN1EncodableVector();

	public void add(OcspResponsesID value)
	{
		ocspResponses.add(value);
	}

	public DERObject toASN1Object()
	{
		return new DERSequence(new DERSequence(ocspResponses));
	}
}
