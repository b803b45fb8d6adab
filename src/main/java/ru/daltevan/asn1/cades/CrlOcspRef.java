/*
 * Holds three optional components and emits only the non-null ones, each wrapped in an explicit
 * context tag that matches its position in the definition.
 */
package ru.daltevan.asn1.cades;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.esf.OtherRevRefs;

/**
 * CrlOcspRef ::= SEQUENCE { crlids [0] CRLListID OPTIONAL, ocspids [1] OcspListID OPTIONAL,
 * otherRev [2] OtherRevRefs OPTIONAL } (RFC 5126), explicitly tagged.
 */
public class CrlOcspRef
	extends ASN1Encodable
{
	private CRLListID crlids;
	private OcspListID ocspids;
	private OtherRevRefs otherRev;

	public CrlOcspRef(CRLListID crlids, OcspListID ocspids, OtherRevRefs otherRev)
	{
		this.crlids = crlids;
		this.ocspids = ocspids;
		this.otherRev = otherRev;
	}

	public DERObject toASN1Object()
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		// Absent parts are omitted while the others keep their own tag numbers; for example, only
		// ocspids gives a SEQUENCE with a single [1] element, and all null gives an empty
		// SEQUENCE.
		if (crlids != null)
		{
			v.add(new DERTaggedObject(true, 0, crlids));
		}
		if (ocspids != null)
		{
			v.add(new DERTaggedObject(true, 1, ocspids));
		}
		if (otherRev != null)
		{
			v.add(new DERTaggedObject(true, 2, otherRev));
		}
		return new DERSequence(v);
	}
}
