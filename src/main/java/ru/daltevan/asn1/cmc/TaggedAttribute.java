/*
 * Represents one CMC control attribute as a body part id, a type OID and a SET of values. The long
 * constructor wraps a single value in the SET. The sequence constructor and getInstance parse
 * positions 0 to 2. Encoding rebuilds the three-element SEQUENCE from the fields.
 */
package ru.daltevan.asn1.cmc;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;

/**
 * TaggedAttribute ::= SEQUENCE { bodyPartID BodyPartID, attrType OBJECT IDENTIFIER,
 * attrValues SET OF AttributeValue } (RFC 5272).
 */
public class TaggedAttribute
	extends ASN1Encodable
{
	private DERInteger bodyPartID;
	private DERObjectIdentifier attrType;
	private ASN1Set attrValues;

	/**
	 * The built SET always holds exactly the one value given.
	 */
	public TaggedAttribute(long bodyPartID, DERObjectIdentifier attrType, DEREncodable value)
	{
		this.bodyPartID = new DERInteger(BigInteger.valueOf(bodyPartID));
		this.attrType = attrType;
		this.attrValues = new DERSet(value);
	}

	/**
	 * Only the first three elements are read; any further elements are ignored and dropped on
	 * re-encoding.
	 */
	public TaggedAttribute(ASN1Sequence seq)
	{
		bodyPartID = DERInteger.getInstance(seq.getObjectAt(0));
		attrType = DERObjectIdentifier.getInstance(seq.getObjectAt(1));
		attrValues = ASN1Set.getInstance(seq.getObjectAt(2));
	}

	/**
	 * Null comes back as null, an existing TaggedAttribute unchanged, and anything else is parsed
	 * as a SEQUENCE.
	 */
	public static TaggedAttribute getInstance(Object obj)
	{
		if (obj == null || obj instanceof TaggedAttribute)
		{
			return (TaggedAttribute)obj;
		}
		return new TaggedAttribute(ASN1Sequence.getInstance(obj));
	}

	/**
	 * longValue keeps only the low 64 bits, so an id wider than a long is returned truncated
	 * rather than rejected.
	 */
	public long getBodyPartID()
	{
		return bodyPartID.getValue().longValue();
	}

	public DERObjectIdentifier getAttrType()
	{
		return attrType;
	}

	public ASN1Set getAttrValues()
	{
		return attrValues;
	}

	public DERObject toASN1Object()
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(bodyPartID);
		v.add(attrType);
		v.add(attrValues);
		return new DERSequence(v);
	}
}
