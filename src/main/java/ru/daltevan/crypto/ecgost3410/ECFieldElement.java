/*
 * Holds an integer modulo q, and each operation returns a new element reduced into the range 0 to
 * q−1 rather than changing this one.
 */
package ru.daltevan.crypto.ecgost3410;

import java.math.BigInteger;

public class ECFieldElement
{
	public BigInteger x, q;

	/**
	 * Throws IllegalArgumentException when x is q or larger.
	 */
	public ECFieldElement(BigInteger q, BigInteger x)
	{
		if (x.compareTo(q) >= 0)
		{
			throw new IllegalArgumentException("value too large");
		}
		this.x = x;
		this.q = q;
	}

	public ECFieldElement add(ECFieldElement b)
	{
		return new ECFieldElement(q, x.add(b.x).mod(q));
	}

	public ECFieldElement div(ECFieldElement b)
	{
		// BigInteger.modInverse throws ArithmeticException when b has no inverse mod q, for
		// example when b is zero.
		return new ECFieldElement(q, x.multiply(b.x.modInverse(q)).mod(q));
	}

	public boolean equals(Object o)
	{
		if (o == this)
		{
			return true;
		}

		if (!(o instanceof ECFieldElement))
		{
			return false;
		}

		ECFieldElement e = (ECFieldElement)o;

		return q.equals(e.q) && x.equals(e.x);
	}

	public int hashCode()
	{
		return x.hashCode() + q.hashCode();
	}

	public ECFieldElement inv()
	{
		return new ECFieldElement(q, x.modInverse(q));
	}

	public ECFieldElement mul(ECFieldElement b)
	{
		return new ECFieldElement(q, x.multiply(b.x).mod(q));
	}

	public ECFieldElement neg()
	{
		return new ECFieldElement(q, x.negate().mod(q));
	}

	public ECFieldElement sqr()
	{
		return new ECFieldElement(q, x.multiply(x).mod(q));
	}

	public ECFieldElement sqrt()
	{
		// Only the q ≡ 3 (mod 4) case is handled; for odd q, bit 1 is set exactly in that case.
		if (!q.testBit(1))
		{
			throw new RuntimeException("not done yet");
		}

		// For such q, (q >> 2) + 1 equals (q + 1) / 4; with q = 7 and x = 2 the candidate is 2^2 =
		// 4, and 4^2 mod 7 = 2.
		ECFieldElement z = new ECFieldElement(q, x.modPow(q.shiftRight(2).add(BigInteger.ONE), q));

		// Squaring the candidate back detects a non-square x, which is reported as null.
		if (!z.sqr().equals(this))
		{
			return null;
		}

		return z;
	}

	public ECFieldElement sub(ECFieldElement b)
	{
		return new ECFieldElement(q, x.subtract(b.x).mod(q));
	}

	public BigInteger toBigInteger()
	{
		return x;
	}
}
