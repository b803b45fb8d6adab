/*
 * Holds the six integers of an elliptic-curve parameter set (coefficients A and B, prime p, then
 * q, m and x) as DER integers and converts between them and an ASN.1 SEQUENCE in that fixed order.
 * Instances come from the BigInteger constructor, from a parsed sequence, or through getInstance.
 * toASN1Object writes the fields back in exactly the order the sequence constructor reads them, so
 * a decode and re-encode keeps the layout.
 */
package ru.daltevan.asn1.gost;

import java.math.BigInteger;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;

public class ECGOST3410ParamSetParameters
	extends ASN1Encodable
{
	DERInteger coefficientA;
	DERInteger coefficientB;
	DERInteger p;
	DERInteger q;
	DERInteger m;
	DERInteger x;

	public ECGOST3410ParamSetParameters(
		BigInteger A, // coefficient A
		BigInteger B, // coefficient B
		BigInteger p, // prime modulus
		BigInteger q,
		int m,
		BigInteger x)
	{
		this.coefficientA = new DERInteger(A);
		this.coefficientB = new DERInteger(B);
		this.p = new DERInteger(p);
		this.q = new DERInteger(q);
		this.m = new DERInteger(m);
		this.x = new DERInteger(x);
	}

	public ECGOST3410ParamSetParameters(
		ASN1Sequence seq)
	{
		// Elements are read by position; a sequence shorter than six makes nextElement throw
		// NoSuchElementException, a non-integer element throws ClassCastException, and extra
		// elements are ignored.
		Enumeration e = seq.getObjects();

		coefficientA = (DERInteger)e.nextElement();
		coefficientB = (DERInteger)e.nextElement();
		p = (DERInteger)e.nextElement();
		q = (DERInteger)e.nextElement();
		this.m = (DERInteger)e.nextElement();
		this.x = (DERInteger)e.nextElement();
	}

	public static ECGOST3410ParamSetParameters getInstance(
		Object obj)
	{
		// Null comes back as null and an existing instance is returned unchanged; any type other
		// than a sequence throws.
		if (obj instanceof ECGOST3410ParamSetParameters || obj == null)
		{
			return (ECGOST3410ParamSetParameters)obj;
		}

		if (obj instanceof ASN1Sequence)
		{
			return new ECGOST3410ParamSetParameters((ASN1Sequence)obj);
		}

		throw new IllegalArgumentException("invalid ECGOST3410Parameter: " + obj.getClass().getName());
	}

	public static ECGOST3410ParamSetParameters getInstance(ASN1TaggedObject object, boolean falseNew)
	{
		// The tagged object is first unwrapped to a sequence, with the flag passed through to
		// ASN1Sequence.getInstance.
		return getInstance(ASN1Sequence.getInstance(object, falseNew));
	}

	public BigInteger getA()
	{
		// getPositiveValue reads the encoded bytes as an unsigned magnitude, so the getters never
		// return a negative number.
		return this.coefficientA.getPositiveValue();
	}

	public BigInteger getP()
	{
		return this.p.getPositiveValue();
	}

	public BigInteger getQ()
	{
		return this.q.getPositiveValue();
	}

	@Override
	public DERObject toASN1Object()
	{
		ASN1EncodableVector v = new ASN1EncodableVector();

		v.add(this.coefficientA);
		v.add(this.coefficientB);
		v.add(this.p);
		v.add(this.q);
		v.add(this.m);
		v.add(this.x);

		return new DERSequence(v);
	}
}
