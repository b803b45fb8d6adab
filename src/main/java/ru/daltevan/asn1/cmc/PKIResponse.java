/*
 * Parses a CMC response SEQUENCE, decoding only the control sequence into TaggedAttribute objects.
 * Encoding returns the sequence it was parsed from, unchanged.
 */
package ru.daltevan.asn1.cmc;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObject;

/**
 * PKIResponse ::= SEQUENCE { controlSequence SEQUENCE OF TaggedAttribute,
 * cmsSequence SEQUENCE OF TaggedContentInfo, otherMsgSequence SEQUENCE OF OtherMsg }
 * (RFC 5272).
 */
public class PKIResponse
	extends ASN1Encodable
{
	private ASN1Sequence seq;
	private TaggedAttribute[] controlSequence;

	private PKIResponse(ASN1Sequence seq)
	{
		// The original sequence is kept so that the cms and other-message parts, which are never
		// decoded, survive encoding.
		this.seq = seq;
		ASN1Sequence s = ASN1Sequence.getInstance(seq.getObjectAt(0));
		controlSequence = new TaggedAttribute[s.size()];
		for (int i = 0; i < s.size(); i++)
		{
			controlSequence[i] = TaggedAttribute.getInstance(s.getObjectAt(i));
		}
	}

	/**
	 * Null comes back as null, an existing PKIResponse unchanged, and anything else is parsed as a
	 * SEQUENCE.
	 */
	public static PKIResponse getInstance(Object obj)
	{
		if (obj == null || obj instanceof PKIResponse)
		{
			return (PKIResponse)obj;
		}
		return new PKIResponse(ASN1Sequence.getInstance(obj));
	}

	public TaggedAttribute[] getControlSequence()
	{
		return controlSequence;
	}

	public DERObject toASN1Object()
	{
		return seq.getDERObject();
	}
}
