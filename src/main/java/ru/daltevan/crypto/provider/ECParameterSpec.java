/*
 * Base parameter spec for GOST elliptic curves. It wraps an ECDomainParameters object, built
 * either from a curve name or from an explicit curve, generator, order and cofactor, and exposes
 * its parts as BigIntegers. It also carries a cryptoPro flag and an optional SecureRandom, which
 * is only stored and returned here.
 */
package ru.daltevan.crypto.provider;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import ru.daltevan.asn1.gost.ECGOST3410NamedParameters;
import ru.daltevan.crypto.ecgost3410.ECDomainParameters;
import ru.daltevan.crypto.ecgost3410.ECPoint;
import ru.daltevan.crypto.ecgost3410.ECurve;

public class ECParameterSpec
    implements AlgorithmParameterSpec
{
	/**
	 * Starts as true. The explicit-curve constructor recomputes it, and subclasses may clear it.
	 */
	protected boolean cryptoPro = true;
    ECDomainParameters ecDomainParameters;
    private SecureRandom random;

    ECParameterSpec(
        String curveName)
    {
        ecDomainParameters = new ECDomainParameters(curveName);
    }

    ECParameterSpec(
        ECurve curve,
        ECPoint g,
        BigInteger n)
    {
        // Cofactor and seed are passed on as null.
        this(curve, g, n, null, null);
    }

    ECParameterSpec(
        ECurve curve,
        ECPoint g,
        BigInteger n,
        BigInteger h)
    {
        this(curve, g, n, h, null);
    }

    ECParameterSpec(
        ECurve curve,
        ECPoint g,
        BigInteger n,
        BigInteger h,
        byte[] seed)
    {
        ecDomainParameters = new ECDomainParameters(curve, g, n, h);
       	// The flag is taken from ECGOST3410NamedParameters.isCryptoPro applied to the new domain
       	// parameters.
       	cryptoPro = ECGOST3410NamedParameters.isCryptoPro(ecDomainParameters);
    }

    public BigInteger getA()
    {
        // A and B are curve field elements converted with toBigInteger.
        return ecDomainParameters.getCurve().getA().toBigInteger();
    }

    public BigInteger getB()
    {
        return ecDomainParameters.getCurve().getB().toBigInteger();
    }

    ECPoint getBase()
    {
        return ecDomainParameters.getGenerator();
    }

    public BigInteger getCofactor()
    {
        return ecDomainParameters.getCofactor();
    }

    ECurve getCurve()
    {
        return ecDomainParameters.getCurve();
    }
    
    public ECDomainParameters getECDomainParameters() {
    	return ecDomainParameters;
    }
    
    public String getName () {
    	return ecDomainParameters.getName();
    }
    
    public BigInteger getOrder()
    {
        return ecDomainParameters.getOrder();
    }

    public BigInteger getPrime()
    {
        return ecDomainParameters.getCurve().getPrime();
    }
    
    public SecureRandom getRandom() {
    	return random;
    };
    
    public boolean isCryptoPro()
    {
    	return cryptoPro;
    }
    
    public void setRandom(SecureRandom random) {
    	this.random = random;
    }
}
