package ru.daltevan.crypto.provider;

import java.math.BigInteger;
import java.security.spec.KeySpec;

import ru.daltevan.sccsp_obfuscated.Gost3410Params;

/**
 * Public key value together with the name of its parameter set.
 */
public class GOST3410PublicKeySpec implements KeySpec
{
    Gost3410Params parameters;

    private BigInteger publicKey;

    /**
     * @param publicKey the public key.
     * @param oid the name of the parameter set for the key.
     */
    public GOST3410PublicKeySpec(BigInteger publicKey, String oid)
    {
        this.parameters = new Gost3410Params(oid);

        // A null publicKey throws NullPointerException here, after the parameters have already
        // been built.
        this.publicKey = publicKey.multiply(BigInteger.ONE);
    }

    /**
     * @param publicKey the public key.
     * @param params the parameters for the key.
     */
    public GOST3410PublicKeySpec(
        BigInteger       publicKey,
        GOST3410ParameterSpec params)
    {
        // Only params is checked for null. A null publicKey fails on the multiply call below.
        if (params == null)
        {
            throw new IllegalArgumentException("GOST3410ParameterSpec is null");
        }
        // Only the name of params is kept, and getParameterSpec rebuilds a spec from it.
        this.parameters = new Gost3410Params(params.getName());
        this.publicKey = publicKey.multiply(BigInteger.ONE);
    }

    BigInteger getA()
    {
        return this.parameters.getGenerator();
    }

    BigInteger getP()
    {
        return this.parameters.getPrime();
    }

    public GOST3410ParameterSpec getParameterSpec()
    {
        return new GOST3410ParameterSpec(this.parameters.getName());
    }

    public BigInteger getPublicKey()
    {
        return publicKey;
    }

    BigInteger getQ()
    {
        return this.parameters.getSubgroupOrder();
    }

}
