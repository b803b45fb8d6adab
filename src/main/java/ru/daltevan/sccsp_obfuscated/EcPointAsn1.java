/*
 * Wraps an elliptic-curve point as an ASN.1 OCTET STRING; one constructor decodes the octets
 * against a given curve, and encoding writes the point's bytes.
 */
package ru.daltevan.sccsp_obfuscated;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import ru.daltevan.crypto.ecgost3410.ECPoint;
import ru.daltevan.crypto.ecgost3410.ECurve;

public class EcPointAsn1 extends ASN1Encodable {
	ECPoint point;

	public EcPointAsn1(ECPoint point) {
		this.point = point;
	}

	public EcPointAsn1(ECurve curve, ASN1OctetString point) {
		// Decoding is delegated to the curve, so the curve must match the one the point was
		// encoded on.
		this.point = curve.decodePoint(point.getOctets());
	}

	public ECPoint getPoint() {
		return point;
	}

	public DERObject toASN1Object() {
		return new DEROctetString(point.encode(false));
	}
}
