/*
 * Pairs a public value y with its domain parameters, passing false to the SboxParams constructor
 * where the private counterpart passes true.
 */
package ru.daltevan.sccsp_obfuscated;

import java.math.BigInteger;

public class Gost3410PublicParams extends SboxParams
{
    private BigInteger y;


    public Gost3410PublicParams(BigInteger y, DomainParameters params)
    {
        super(false, params);

        this.y = y;
    }


    public BigInteger getPublicValue()
    {
        return y;
    }


    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof Gost3410PublicParams))
            return false;

        Gost3410PublicParams other = (Gost3410PublicParams)obj;

        // Equal only when y matches and the SboxParams comparison also holds.
        if (!other.getPublicValue().equals(y))
            return false;

        return super.equals(obj);
    }
}
