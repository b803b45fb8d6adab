/*
 * Carries a GOST R 34.10 elliptic-curve private key as raw bytes, together with an algorithm name
 * and the curve parameters kept by the superclass. Each constructor rejects a null key and stores
 * its own copy of the bytes.
 */
package ru.daltevan.crypto.provider;

public class ECGOST3410PrivateKeySpec
	extends ECGOST3410KeySpec
{
	private byte[] opaquePrivateKey;
	/**
	 * This default stays in place for the package constructor, which takes no algorithm name.
	 */
	private String algorithm = "GOSTR3410-2012-256";

	public ECGOST3410PrivateKeySpec(String algorithm, byte[] key, ECGOST3410ParameterSpec params)
	{
		super(params);

		if (key == null)
			throw new IllegalArgumentException("private key is null");
		this.algorithm = algorithm;
		this.opaquePrivateKey = new byte[key.length];
		System.arraycopy(key, 0, opaquePrivateKey, 0, key.length);
	}
	
	public ECGOST3410PrivateKeySpec(String algorithm, byte[] key, String curve)
	{
		super(curve);
		
		if (key == null)
			throw new IllegalArgumentException("private key is null");

		this.algorithm = algorithm;
		this.opaquePrivateKey = new byte[key.length];
		System.arraycopy(key, 0, opaquePrivateKey, 0, key.length);
	}

	ECGOST3410PrivateKeySpec(byte[] key, ECParameterSpec params)
    {
        super(params);
        if (key == null)
            throw new IllegalArgumentException("private key is null");
        else
        {
            opaquePrivateKey = new byte[key.length];
            System.arraycopy(key, 0, opaquePrivateKey, 0, key.length);
            return;
        }
    }

    public String getAlgorithm()
	{
		return algorithm;
	}
	
	public byte[] getOpaquePrivateKey()
	{
		return opaquePrivateKey;
	}

	/**
	 * Builds a new spec from the curve name alone, so OIDs, password, UKM and other extras of the
	 * original parameters are not carried over.
	 */
	public ECGOST3410ParameterSpec getParameterSpec()
	{
		if(getParams() != null)
			return new ECGOST3410ParameterSpec(getParams().getECDomainParameters().getName());
		else
			throw new IllegalArgumentException("ECGOST3410 parameters not set");
	}

}
