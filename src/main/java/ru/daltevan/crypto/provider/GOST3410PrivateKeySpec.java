/*
 * Holds a GOST 34.10 private key as an opaque byte array, along with a Gost3410Params object built
 * from a parameter-set name. The name is either passed directly or taken from a
 * GOST3410ParameterSpec. The p, q and a getters read the prime, subgroup order and generator from
 * that object, and getParameterSpec rebuilds a spec from its name.
 */
package ru.daltevan.crypto.provider;

import java.math.BigInteger;
import java.security.spec.KeySpec;

import ru.daltevan.sccsp_obfuscated.Gost3410Params;

public class GOST3410PrivateKeySpec implements KeySpec
{
    Gost3410Params parameters;

    private byte[] privateKey;

    /**
     * @param privateKey the private key.
     * @param oid the name of the parameter set for the key.
     */
    public GOST3410PrivateKeySpec(byte[] privateKey, String oid)
    {
        parameters = new Gost3410Params(oid);

        if (privateKey == null)
        {
            throw new IllegalArgumentException("private key is null");
        }
        // Copying the array means later changes to the caller's array do not alter the key held
        // here. A zero-length array is not rejected.
        this.privateKey = new byte[privateKey.length];
        System.arraycopy(privateKey, 0, this.privateKey, 0, privateKey.length);
    }

    /**
     * @param privateKey the private key.
     * @param params the parameters for the key.
     */
    public GOST3410PrivateKeySpec(byte[] privateKey, GOST3410ParameterSpec params)
    {
        if (params == null)
        {
            throw new IllegalArgumentException("GOST3410ParameterSpec is null");
        }
        if (privateKey == null)
        {
            throw new IllegalArgumentException("private key is null");
        }
        this.privateKey = new byte[privateKey.length];
        System.arraycopy(privateKey, 0, this.privateKey, 0, privateKey.length);
        // Only the spec's name is used to build the parameters.
        this.parameters = new Gost3410Params(params.getName());
    }

    BigInteger getA()
    {
        return this.parameters.getGenerator();
    }

    public byte[] getOpaquePrivateKey()
    {
        return this.privateKey;
    }

    BigInteger getP()
    {
        return this.parameters.getPrime();
    }

    public GOST3410ParameterSpec getParameterSpec()
    {
        // Each call builds a new spec from the stored parameter name instead of returning the spec
        // passed in.
        return new GOST3410ParameterSpec(this.parameters.getName());
    }

    BigInteger getQ()
    {
        return this.parameters.getSubgroupOrder();
    }
}
