/*
 * Holds elliptic-curve domain parameters (field, curve, base point, order, cofactor and an
 * optional seed) and converts them to and from the ASN.1 ECParameters sequence. Parsing reads the
 * elements in a fixed order. It builds the FieldId first because CurveParams needs it to decode
 * the curve, and it builds the curve before the base point because EcPointAsn1 decodes the point
 * against that curve. The value constructors derive the FieldId from the curve's prime instead.
 * toASN1Object writes the fields back in the same order and leaves each nested structure to
 * FieldId, CurveParams and EcPointAsn1.
 */
package ru.daltevan.sccsp_obfuscated;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import ru.daltevan.crypto.ecgost3410.ECPoint;
import ru.daltevan.crypto.ecgost3410.ECurve;

/**
 * ASN.1 def for Elliptic-Curve ECParameters structure:
 * 
 * <pre>
 * ECParameters ::= SEQUENCE {
 * version INTEGER { ecpVer1(1) } (ecpVer1),
 * fieldID FieldID {{FieldTypes}},
 * curve X9Curve,
 * base X9ECPoint,
 * order INTEGER,
 * cofactor INTEGER OPTIONAL
 * }
 * </pre>
 */
public class EcParameters extends ASN1Encodable implements X9ObjectIdentifiers {
    private FieldId         fieldId;
    private ECurve          curve;
    private ECPoint         basePoint;
    private BigInteger      order;
    private BigInteger      cofactor;
    /**
     * Taken from the parsed curve structure, or null when the four-argument constructor is used;
     * it is handed back to CurveParams on encoding.
     */
    private byte[]          seed;

    public EcParameters(
        ASN1Sequence      seq)
    {
        // Element 0 must be an INTEGER equal to 1; any other type or value is rejected before the
        // rest is read.
        if (!(seq.getObjectAt(0) instanceof DERInteger)
            || !(((DERInteger)seq.getObjectAt(0)).getValue().equals(BigInteger.ONE)))
        {
            throw new IllegalArgumentException("bad version in X9ECParameters");
        }

        this.fieldId = new FieldId(
                                    (ASN1Sequence)seq.getObjectAt(1));
        // Decoding the curve needs the field identifier, so fieldId must be set first.
        CurveParams x9c = new CurveParams(
                                this.fieldId,
                                    (ASN1Sequence)seq.getObjectAt(2));

        this.curve = x9c.getCurve();
        // Element 3 is an octet string, decoded as a point on the curve just built.
        this.basePoint = new EcPointAsn1(this.curve,
                (ASN1OctetString)seq.getObjectAt(3)).getPoint();
        this.order = ((DERInteger)seq.getObjectAt(4)).getValue();
        this.seed = x9c.getSeed();

        // A six-element sequence carries the cofactor; with five elements it defaults to 1, so a
        // parsed object always has a non-null cofactor.
        if (seq.size() == 6)
        {
            this.cofactor = ((DERInteger)seq.getObjectAt(5)).getValue();
        } else
        {
            this.cofactor = BigInteger.ONE;
        }
    }

    public EcParameters(
        ECurve      curve,
        ECPoint     basePoint,
        BigInteger  order,
        BigInteger  cofactor)
    {
        // Delegates with a null seed.
        this(curve, basePoint, order, cofactor, null);
    }

    public EcParameters(
        ECurve      curve,
        ECPoint     basePoint,
        BigInteger  order,
        BigInteger  cofactor,
        byte[]      seed)
    {
        this.curve = curve;
        this.basePoint = basePoint;
        this.order = order;
        this.cofactor = cofactor;
        this.seed = seed;
        // The field here is always a prime field, and its prime is read from the curve.
        this.fieldId = new FieldId(prime_field, curve.getPrime());
    }

    public ECPoint getBasePoint()
    {
        return basePoint;
    }

    public BigInteger getCofactor()
    {
        return cofactor;
    }

    public ECurve getCurve()
    {
        return curve;
    }

    public BigInteger getOrder()
    {
        return order;
    }

	/**
	 * Produce an object suitable for an ASN1OutputStream.
	 * 
	 * <pre>
	 * ECParameters ::= SEQUENCE {
	 * version INTEGER { ecpVer1(1) } (ecpVer1),
	 * fieldID FieldID {{FieldTypes}},
	 * curve X9Curve,
	 * base X9ECPoint,
	 * order INTEGER,
	 * cofactor INTEGER OPTIONAL
	 * }
	 * </pre>
	 */
	public DERObject toASN1Object() {
		ASN1EncodableVector v = new ASN1EncodableVector();

		v.add(new DERInteger(1));
		v.add(fieldId);
		v.add(new CurveParams(curve, seed));
		v.add(new EcPointAsn1(basePoint));
		v.add(new DERInteger(order));

		// The cofactor is left out only when null, which only a value constructor given null can
		// produce; parsed objects default to 1, so they always re-encode a cofactor, even when the
		// input had five elements.
		if (cofactor != null) {
			v.add(new DERInteger(cofactor));
		}

		return new DERSequence(v);
	}

}
