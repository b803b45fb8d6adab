package ru.daltevan.crypto.ecgost3410;

import java.math.BigInteger;

/**
 * Curve y^2 = x^3 + a·x + b over the prime field of q.
 */
public class ECurve
{
	private BigInteger q;
	private ECFieldElement a, b;

	public ECurve(BigInteger q, BigInteger a, BigInteger b)
	{
		this.q = q;
		this.a = new ECFieldElement(q, a);
		this.b = new ECFieldElement(q, b);
	}

	public BigInteger getQ()
	{
		return q;
	}

	public BigInteger getPrime()
	{
		return q;
	}

	public ECFieldElement getA()
	{
		return a;
	}

	public ECFieldElement getB()
	{
		return b;
	}

	public boolean isOnCurve(ECPoint p)
	{
		ECFieldElement x = p.getX(), y = p.getY();
		return y.sqr().equals(x.sqr().mul(x).add(a.mul(x)).add(b));
	}

	/**
	 * Reads the forms written by ECPoint.encode: 0x04‖X‖Y, or a prefix byte and X, where
	 * prefix 2 stands for an even y and 3 for an odd one.
	 */
	public ECPoint decodePoint(byte[] encoded)
	{
		int qlen = (q.bitLength() + 7) / 8;
		byte[] bx = new byte[qlen];
		System.arraycopy(encoded, 1, bx, 0, qlen);
		ECFieldElement x = new ECFieldElement(q, new BigInteger(1, bx));
		ECFieldElement y;
		switch (encoded[0])
		{
		case 0x04:
			byte[] by = new byte[qlen];
			System.arraycopy(encoded, 1 + qlen, by, 0, qlen);
			y = new ECFieldElement(q, new BigInteger(1, by));
			break;
		case 0x02:
		case 0x03:
			y = x.sqr().mul(x).add(a.mul(x)).add(b).sqrt();
			if (y == null)
				throw new IllegalArgumentException("invalid point compression");
			if (y.toBigInteger().testBit(0) != (encoded[0] == 0x03))
				y = y.neg();
			break;
		default:
			throw new IllegalArgumentException("invalid point encoding 0x" + Integer.toString(encoded[0], 16));
		}
		return new ECPointAffine(this, x, y);
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof ECurve))
			return false;
		ECurve c = (ECurve)o;
		return q.equals(c.q) && a.equals(c.a) && b.equals(c.b);
	}

	public int hashCode()
	{
		return a.hashCode() ^ b.hashCode();
	}
}
