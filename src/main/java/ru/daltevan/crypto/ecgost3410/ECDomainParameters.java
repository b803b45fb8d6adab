/*
 * Resolves a named parameter set into a curve, base point, order and cofactor, or takes those four
 * values directly. The named path looks the key up in the static table filled from GostCurves,
 * builds the curve from the entry's prime, a and b, and wraps the base coordinates as an affine or
 * projective point that also receives the entry's stored table. When the entry holds no table, the
 * generator is asked to build its own at construction, so later multiplications of it can use the
 * windowed method unless native multiplication is enabled.
 */
package ru.daltevan.crypto.ecgost3410;

import java.math.BigInteger;
import java.util.Hashtable;

public class ECDomainParameters
{
    /**
     * Parameter-set names map to curve data. Several names are aliases for the same entry; for
     * example CP-A, CP-XA, GOSTR3410-2012-256-A and TC26-GOSTR3410-2012-256-B all share
     * CRYPTOPRO_A. Lookup is by exact, case-sensitive key.
     */
    static final Hashtable	namedCurves = new Hashtable();

    static
    {
        namedCurves.put("SECP256R1", GostCurves.SECP256R1);
        namedCurves.put("TEST", GostCurves.GOST2001_TEST);
        namedCurves.put("CP-A", GostCurves.CRYPTOPRO_A);
        namedCurves.put("CP-B", GostCurves.CRYPTOPRO_B);
        namedCurves.put("CP-C", GostCurves.CRYPTOPRO_C);
        namedCurves.put("CP-XA", GostCurves.CRYPTOPRO_A);
        namedCurves.put("CP-XB", GostCurves.CRYPTOPRO_C);
        namedCurves.put("GOSTR3410-2012-256-A", GostCurves.CRYPTOPRO_A);
        namedCurves.put("GOSTR3410-2012-256-B", GostCurves.CRYPTOPRO_B);
        namedCurves.put("GOSTR3410-2012-256-C", GostCurves.CRYPTOPRO_C);
        namedCurves.put("GOSTR3410-2012-256-XA", GostCurves.CRYPTOPRO_A);
        namedCurves.put("GOSTR3410-2012-256-XB", GostCurves.CRYPTOPRO_C);
        namedCurves.put("GOSTR3410-2012-512-TEST", GostCurves.GOST2012_512_TEST);
        namedCurves.put("GOSTR3410-2012-512-A", GostCurves.TC26_512_A);
        namedCurves.put("GOSTR3410-2012-512-B", GostCurves.TC26_512_B);
        namedCurves.put("GOSTR3410-2012-512-C", GostCurves.TC26_512_C);
        namedCurves.put("TC26-GOSTR3410-2012-256-A", GostCurves.TC26_256_A);
        namedCurves.put("TC26-GOSTR3410-2012-256-B", GostCurves.CRYPTOPRO_A);
        namedCurves.put("TC26-GOSTR3410-2012-256-C", GostCurves.CRYPTOPRO_B);
        namedCurves.put("TC26-GOSTR3410-2012-256-D", GostCurves.CRYPTOPRO_C);
        namedCurves.put("TC26-GOSTR3410-2012-512-TEST", GostCurves.GOST2012_512_TEST);
        namedCurves.put("TC26-GOSTR3410-2012-512-A", GostCurves.TC26_512_A);
        namedCurves.put("TC26-GOSTR3410-2012-512-B", GostCurves.TC26_512_B);
        namedCurves.put("TC26-GOSTR3410-2012-512-C", GostCurves.TC26_512_C);
    }
	
	private ECurve			curve;
	private ECPoint			generator;
	private BigInteger		order;
	private BigInteger		cofactor;
	private String			name;

	/**
	 * Defaults to the affine generator representation.
	 */
	public ECDomainParameters(String name)
	{
		this(true, name);
	}

	/**
	 * Stores the values as given with no checks; the name stays null, so getName returns null for
	 * objects built this way.
	 */
	public ECDomainParameters(
		ECurve		curve,
		ECPoint		generator,
		BigInteger	order,
		BigInteger	cofactor)
	{
		this.curve = curve;
		this.generator = generator;
		this.order = order;
		this.cofactor = cofactor;
	}   

	/**
	 * affine selects ECPointAffine for the generator, otherwise ECPointProjective. Throws
	 * IllegalArgumentException for a null or unregistered name; the lookup is exact, so "cp-a"
	 * fails while "CP-A" succeeds.
	 */
	public ECDomainParameters(boolean affine, String name)
	{
        if (name == null)
        {
              throw new IllegalArgumentException("ECGOST3410 parameters name not set");
        }
        GostCurves.CurveParams params = (GostCurves.CurveParams)namedCurves.get(name);
        if (params == null)
        {
              throw new IllegalArgumentException("unknown ECGOST3410 parameters name: " + name);
        }

        // Curve coefficients and base coordinates all use the entry's prime as modulus;
        // ECFieldElement rejects any coordinate that is not below it.
        this.curve = new ECurve(params.getPrime(), params.getCurveA(), params.getCurveB());
        if (affine)
        {
            this.generator = new ECPointAffine(this.curve,
                                 new ECFieldElement(this.curve.getQ(), params.getBaseX()),
                                 new ECFieldElement(this.curve.getQ(), params.getBaseY()),
                                 params.getTable());
        }
        else
        {
            this.generator = new ECPointProjective(this.curve,
                                 new ECFieldElement(this.curve.getQ(), params.getBaseX()),
                                 new ECFieldElement(this.curve.getQ(), params.getBaseY()),
                                 params.getTable());
        }
        // without a stored table, the precomputed table is built on demand
        if (params.getTable() == null)
        {
            // fbwInit does nothing when native multiplication is loaded or when the point already
            // has a table.
            this.generator.fbwInit();
        }
        this.order = params.getOrder();
        this.cofactor = params.getCofactor();
        // Several aliases resolve to the same curve data, so only this stored name tells them
        // apart.
        this.name = name;
	}

	public ECPoint getGenerator()
	{
		return generator;
	}

	public BigInteger getCofactor()
	{
		return cofactor;
	}

	public ECurve getCurve()
	{
		return curve;
	}

	public String getName()
	{
		return name;
	}

	public BigInteger getOrder()
	{
		return order;
	}

	public int hashCode()
	{
		// Combines curve, generator and order; the cofactor and the name do not contribute.
		return curve.hashCode() + generator.hashCode() + order.hashCode();
	}
}
