/*
 * Elliptic-curve points in Jacobian coordinates, whose addition and doubling need no field
 * inversion; only getX and getY invert, to return affine values. add and sub accept any ECPoint,
 * lifting a non-Jacobian operand to z = 1 from its affine coordinates.
 */
package ru.daltevan.crypto.ecgost3410;

import java.math.BigInteger;

/**
 * Point in Jacobian coordinates (X/Z^2, Y/Z^3); a null z stands for the point at infinity.
 * getX and getY return the affine coordinates.
 */
public class ECPointProjective extends ECPoint
{
	public ECPointProjective(ECurve curve)
	{
		this.curve = curve;
	}

	/**
	 * Lifts an affine point with z = 1, so getX returns x·1⁻¹ = x unchanged.
	 */
	public ECPointProjective(ECurve curve, ECFieldElement x, ECFieldElement y)
	{
		this.curve = curve;
		this.x = x;
		this.y = y;
		this.z = new ECFieldElement(curve.getQ(), BigInteger.ONE);
	}

	/**
	 * A non-null table holds the stored multiples for fixed-base multiplication.
	 */
	public ECPointProjective(ECurve curve, ECFieldElement x, ECFieldElement y, String[] table)
	{
		this(curve, x, y);
		if (table != null)
			precomputed = new PrecomputedTable(curve.getQ().bitLength() <= 256 ? 4 : 5, table);
	}

	private ECPointProjective(ECurve curve, ECFieldElement x, ECFieldElement y, ECFieldElement z)
	{
		this.curve = curve;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	private ECFieldElement c(int v)
	{
		return new ECFieldElement(curve.getQ(), BigInteger.valueOf(v));
	}

	public ECPoint add(ECPoint p)
	{
		// When this is the identity the result is p itself, whatever its class.
		if (isInfinity())
			return p;
		if (p.isInfinity())
			return this;
		ECPointProjective b = (p instanceof ECPointProjective) ? (ECPointProjective)p
				: new ECPointProjective(curve, p.getX(), p.getY());
		// Brings both points to a common denominator: u = X·Z'² and s = Y·Z'³ from the other
		// point's Z; h = 0 means the same affine x, and r = 0 then means the same point.
		ECFieldElement z1z1 = z.sqr(), z2z2 = b.z.sqr();
		ECFieldElement u1 = x.mul(z2z2), u2 = b.x.mul(z1z1);
		ECFieldElement s1 = y.mul(b.z).mul(z2z2), s2 = b.y.mul(z).mul(z1z1);
		ECFieldElement h = u2.sub(u1), r = s2.sub(s1);
		if (h.toBigInteger().signum() == 0)
		{
			if (r.toBigInteger().signum() == 0)
				return doubling();
			return new ECPointProjective(curve);
		}
		ECFieldElement hh = h.sqr(), hhh = hh.mul(h), v = u1.mul(hh);
		ECFieldElement x3 = r.sqr().sub(hhh).sub(v.mul(c(2)));
		ECFieldElement y3 = r.mul(v.sub(x3)).sub(s1.mul(hhh));
		// Z3 = Z1·Z2·h keeps x3/Z3² and y3/Z3³ equal to the affine sum.
		return new ECPointProjective(curve, x3, y3, z.mul(b.z).mul(h));
	}

	public ECPoint doubling()
	{
		if (isInfinity() || y.toBigInteger().signum() == 0)
			return new ECPointProjective(curve);
		ECFieldElement yy = y.sqr(), zz = z.sqr();
		// With S = 4XY² and M = 3X² + aZ⁴: X3 = M² − 2S, Y3 = M(S − X3) − 8Y⁴, Z3 = 2YZ.
		ECFieldElement s = x.mul(yy).mul(c(4));
		ECFieldElement m = x.sqr().mul(c(3)).add(curve.getA().mul(zz.sqr()));
		ECFieldElement x3 = m.sqr().sub(s.mul(c(2)));
		ECFieldElement y3 = m.mul(s.sub(x3)).sub(yy.sqr().mul(c(8)));
		return new ECPointProjective(curve, x3, y3, y.mul(z).mul(c(2)));
	}

	public ECPoint sub(ECPoint p)
	{
		if (p.isInfinity())
			return this;
		ECPointProjective b = (p instanceof ECPointProjective) ? (ECPointProjective)p
				: new ECPointProjective(curve, p.getX(), p.getY());
		// Negating Y with the same Z negates the point.
		return add(new ECPointProjective(curve, b.x, b.y.neg(), b.z));
	}

	public boolean isInfinity()
	{
		return z == null;
	}

	public void setInfinity()
	{
		x = y = z = null;
	}

	public ECFieldElement getX()
	{
		// Each call performs one field inversion; the identity yields null.
		return isInfinity() ? null : x.mul(z.sqr().inv());
	}

	public ECFieldElement getY()
	{
		return isInfinity() ? null : y.mul(z.sqr().mul(z).inv());
	}
}
