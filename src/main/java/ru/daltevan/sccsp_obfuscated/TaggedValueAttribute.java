/*
 * Represents an attribute sequence made of a type OID, a [0]-tagged value and an optional SET of
 * further values, read from and written to ASN.1. Parsing keeps the object inside the tag at
 * position 1, and reads the set only when a third element exists. toASN1Object writes them back in
 * that order.
 */
package ru.daltevan.sccsp_obfuscated;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

public class TaggedValueAttribute extends ASN1Encodable {
	DERObjectIdentifier attrType;
	DERObject attrValue;
	ASN1Set attrValues;

	public TaggedValueAttribute(ASN1Sequence seq) {
		attrType = (DERObjectIdentifier) seq.getObjectAt(0);
		// Element 1 must be a tagged object; only its inner object is kept, and the tag number
		// itself is not checked.
		attrValue = ((DERTaggedObject) seq.getObjectAt(1)).getObject();

		if (seq.size() == 3) {
			attrValues = (ASN1Set) seq.getObjectAt(2);
		}
	}

	public TaggedValueAttribute(DERObjectIdentifier attrType, DERObject attrValue, ASN1Set attrValues) {
		this.attrType = attrType;
		this.attrValue = attrValue;
		this.attrValues = attrValues;
	}

	public ASN1Set getValues() {
		return attrValues;
	}

	public DERObjectIdentifier getAttrType() {
		return attrType;
	}

	public DERObject getAttrValue() {
		return attrValue;
	}

	/**
	 * <pre>
	 * Attr ::= SEQUENCE {
	 *     attrType OBJECT IDENTIFIER,
	 *     attrValue [0] ANY,
	 *     attrValues SET OF AttributeValue OPTIONAL
	 * }
	 * AttributeValue ::= ANY
	 * </pre>
	 */
	public DERObject toASN1Object() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(attrType);
		// The two-argument tagged-object constructor tags explicitly, which is the form the parser
		// unwraps with getObject.
		v.add(new DERTaggedObject(0, attrValue));

		// The set is written only when present, so a two-element input re-encodes as two elements.
		if (attrValues != null) {
			v.add(attrValues);
		}

		return new DERSequence(v);
	}
}
