package ru.daltevan.sccsp_obfuscated;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;

/**
 * A record for a share
 */
public class SharePoint extends ASN1Encodable {
	DERInteger x;
	DERInteger y;
	DERInteger index;

	/**
	 * Creates a new point
	 * @param x x-coordinate
	 * @param y y-coordinate
	 * @param index index value (0 if none)
	 */
	public SharePoint(BigInteger x, BigInteger y, int index) {
		this.x = new DERInteger(x);
		this.y = new DERInteger(y);
		// An index of 0 is stored as null, so it is left out of the encoding and getIndex returns
		// null.
		this.index = index != 0 ? new DERInteger(index) : null;
	}
	
	/**
	 * Returns index (if it exists)
	 * @return index value or {@code null} if none
	 */
	public BigInteger getIndex() {
		return index == null ? null : index.getPositiveValue();
	}

	@Override
	public DERObject toASN1Object() {
		// Encoded as SEQUENCE { x, y [, index] }, and the index is present only when it is
		// non-zero.
		ASN1EncodableVector vec = new ASN1EncodableVector();
		vec.add(x);
		vec.add(y);
		if (getIndex() != null) {
			vec.add(index);
		}
		return new DERSequence(vec);
	}
}
