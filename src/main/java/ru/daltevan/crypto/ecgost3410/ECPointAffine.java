/*
 * Affine points on a short Weierstrass curve, added and doubled by the chord-and-tangent rules
 * with a field division each time; a new point is built unless an operand is the identity.
 */
package ru.daltevan.crypto.ecgost3410;

import java.math.BigInteger;

/**
 * Point in affine coordinates; null coordinates stand for the point at infinity.
 */
public class ECPointAffine extends ECPoint
{
	public ECPointAffine(ECurve curve)
	{
		this.curve = curve;
	}

	public ECPointAffine(ECurve curve, ECFieldElement x, ECFieldElement y)
	{
		this.curve = curve;
		this.x = x;
		this.y = y;
	}

	/**
	 * A non-null table holds the stored multiples for fixed-base multiplication.
	 */
	public ECPointAffine(ECurve curve, ECFieldElement x, ECFieldElement y, String[] table)
	{
		this(curve, x, y);
		if (table != null)
			precomputed = new PrecomputedTable(curve.getQ().bitLength() <= 256 ? 4 : 5, table);
	}

	public ECPoint add(ECPoint p)
	{
		if (isInfinity())
			return p;
		if (p.isInfinity())
			return this;
		ECFieldElement px = p.getX(), py = p.getY();
		// Equal x means equal or opposite points: equal y doubles, otherwise P + (−P) is the
		// identity.
		if (x.equals(px))
		{
			if (y.equals(py))
				return doubling();
			return new ECPointAffine(curve);
		}
		// Chord slope l = (y2 − y1)/(x2 − x1); then x3 = l² − x1 − x2 and y3 = l(x1 − x3) − y1.
		ECFieldElement l = py.sub(y).div(px.sub(x));
		ECFieldElement x3 = l.sqr().sub(x).sub(px);
		return new ECPointAffine(curve, x3, l.mul(x.sub(x3)).sub(y));
	}

	public ECPoint doubling()
	{
		// Zero y means a vertical tangent, so 2P is the identity and the slope (3x² + a)/(2y)
		// never divides by zero.
		if (isInfinity() || y.toBigInteger().signum() == 0)
			return new ECPointAffine(curve);
		ECFieldElement three = new ECFieldElement(curve.getQ(), BigInteger.valueOf(3));
		ECFieldElement two = new ECFieldElement(curve.getQ(), BigInteger.valueOf(2));
		ECFieldElement l = x.sqr().mul(three).add(curve.getA()).div(y.mul(two));
		ECFieldElement x3 = l.sqr().sub(x.mul(two));
		return new ECPointAffine(curve, x3, l.mul(x.sub(x3)).sub(y));
	}

	public ECPoint sub(ECPoint p)
	{
		if (p.isInfinity())
			return this;
		// Negating y gives −P, so subtraction reuses add.
		return add(new ECPointAffine(curve, p.getX(), p.getY().neg()));
	}

	public boolean isInfinity()
	{
		return x == null && y == null;
	}

	public void setInfinity()
	{
		x = y = null;
	}

	public ECFieldElement getX()
	{
		return x;
	}

	public ECFieldElement getY()
	{
		return y;
	}
}
