/*
 * Pairs a private value x with its domain parameters, passing true to the SboxParams constructor
 * where the public counterpart passes false.
 */
package ru.daltevan.sccsp_obfuscated;

import java.math.BigInteger;

public class Gost3410PrivateParams extends SboxParams
{
    private BigInteger x;


    public Gost3410PrivateParams(BigInteger x, DomainParameters params)
    {
        super(true, params);

        this.x = x;
    }


    public BigInteger getPrivateValue()
    {
        return x;
    }


    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof Gost3410PrivateParams))
            return false;

        Gost3410PrivateParams other = (Gost3410PrivateParams)obj;

        // Equal only when x matches and the SboxParams fields also compare equal.
        if (!other.getPrivateValue().equals(x))
            return false;

        return super.equals(obj);
    }

}
