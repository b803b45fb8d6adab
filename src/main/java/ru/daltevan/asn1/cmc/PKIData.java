/*
 * Models a CMC request body and can be built in two ways. The public constructor takes attribute
 * and request arrays and supplies empty cms and other-message sequences. getInstance parses all
 * four positions of an existing SEQUENCE. Both paths encode as a four-element SEQUENCE.
 */
package ru.daltevan.asn1.cmc;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;

/**
 * PKIData ::= SEQUENCE { controlSequence SEQUENCE OF TaggedAttribute,
 * reqSequence SEQUENCE OF TaggedRequest, cmsSequence SEQUENCE OF TaggedContentInfo,
 * otherMsgSequence SEQUENCE OF OtherMsg } (RFC 5272).
 */
public class PKIData
	extends ASN1Encodable
{
	private TaggedAttribute[] controlSequence;
	private TaggedRequest[] reqSequence;
	private ASN1Sequence cmsSequence;
	private ASN1Sequence otherMsgSequence;

	/**
	 * The arrays are stored as given, not copied, and the getters return the same arrays.
	 */
	public PKIData(TaggedAttribute[] controlSequence, TaggedRequest[] reqSequence)
	{
		this.controlSequence = controlSequence;
		this.reqSequence = reqSequence;
		// Empty sequences keep the encoding at four elements when nothing fills the last two.
		this.cmsSequence = new DERSequence();
		this.otherMsgSequence = new DERSequence();
	}

	/**
	 * Reads positions 0 to 3, so a shorter sequence cannot be parsed; the cms and other-message
	 * parts are kept as raw sequences.
	 */
	private PKIData(ASN1Sequence seq)
	{
		ASN1Sequence s = ASN1Sequence.getInstance(seq.getObjectAt(0));
		controlSequence = new TaggedAttribute[s.size()];
		for (int i = 0; i < s.size(); i++)
		{
			controlSequence[i] = TaggedAttribute.getInstance(s.getObjectAt(i));
		}
		s = ASN1Sequence.getInstance(seq.getObjectAt(1));
		reqSequence = new TaggedRequest[s.size()];
		for (int i = 0; i < s.size(); i++)
		{
			reqSequence[i] = TaggedRequest.getInstance(s.getObjectAt(i));
		}
		cmsSequence = ASN1Sequence.getInstance(seq.getObjectAt(2));
		otherMsgSequence = ASN1Sequence.getInstance(seq.getObjectAt(3));
	}

	/**
	 * Null comes back as null, an existing PKIData is returned unchanged, and anything else is
	 * parsed as a SEQUENCE.
	 */
	public static PKIData getInstance(Object obj)
	{
		if (obj == null || obj instanceof PKIData)
		{
			return (PKIData)obj;
		}
		return new PKIData(ASN1Sequence.getInstance(obj));
	}

	public TaggedAttribute[] getControlSequence()
	{
		return controlSequence;
	}

	public TaggedRequest[] getReqSequence()
	{
		return reqSequence;
	}

	public DERObject toASN1Object()
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		// Parsed entries are re-encoded through their own toASN1Object, not copied from the input
		// bytes.
		v.add(new DERSequence(controlSequence));
		v.add(new DERSequence(reqSequence));
		v.add(cmsSequence);
		v.add(otherMsgSequence);
		return new DERSequence(v);
	}
}
