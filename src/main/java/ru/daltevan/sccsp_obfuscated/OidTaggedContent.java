/*
 * Holds an object identifier paired with a value stored under context tag 0. It is parsed from a
 * two-element sequence or built from both parts, and is encoded back as a DER sequence.
 */
package ru.daltevan.sccsp_obfuscated;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

public class OidTaggedContent extends ASN1Encodable {
	ASN1Sequence sequence;

	DERObjectIdentifier type;
	DERObject value;

	public OidTaggedContent(ASN1Sequence sequence) {
		this.sequence = sequence;

		type = (DERObjectIdentifier) sequence.getObjectAt(0);
		// Any tag number is accepted on parsing and only the inner object is kept; toASN1Object
		// always writes it under tag 0 and rebuilds the sequence instead of reusing the parsed
		// one.
		value = ((DERTaggedObject) sequence.getObjectAt(1)).getObject();
	}

	public OidTaggedContent(DERObjectIdentifier oid, DERObject value) {
		this.type = oid;
		this.value = value;
	}

	public DERObject getValue() {
		return value;
	}

	@Override
	public DERObject toASN1Object() {

		ASN1EncodableVector vector = new ASN1EncodableVector();

		vector.add(type);
		vector.add(new DERTaggedObject(0, value));

		return new DERSequence(vector);
	}
}
