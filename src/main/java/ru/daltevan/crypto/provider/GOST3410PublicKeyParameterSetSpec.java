/*
 * Stores the prime p, subgroup order q and generator a of a GOST 34.10 parameter set and compares
 * two sets field by field. The set's name and whether it counts as CryptoPro are not stored. Both
 * are looked up from p, q and a through GOST3410NamedParameters on each call.
 */
package ru.daltevan.crypto.provider;

import java.math.BigInteger;

import ru.daltevan.asn1.gost.GOST3410NamedParameters;

public class GOST3410PublicKeyParameterSetSpec
{
    private BigInteger p;
    private BigInteger q;
    private BigInteger a;

    GOST3410PublicKeyParameterSetSpec(
        BigInteger p,
        BigInteger q,
        BigInteger a)
    {
        this.p = p;
        this.q = q;
        this.a = a;
    }

    BigInteger getA()
    {
        return a;
    }

    public String getName()
    {
        return GOST3410NamedParameters.getName(p, q, a);
    }

    BigInteger getP()
    {
        return p;
    }

    public BigInteger getQ()
    {
        return q;
    }

    public boolean isCryptoPro()
    {
        return GOST3410NamedParameters.isCryptoPro(p, q, a);
    }

    /**
     * Equality needs all three of p, q and a to match. An object of any other type, including
     * null, is unequal.
     */
    public boolean equals(
        Object o)
    {
        if (!(o instanceof GOST3410PublicKeyParameterSetSpec))
        {
            return false;
        }

        GOST3410PublicKeyParameterSetSpec other =
                (GOST3410PublicKeyParameterSetSpec)o;

        return other.getP().equals(this.getP())
            && other.getQ().equals(this.getQ())
            && other.getA().equals(this.getA());
    }
}
