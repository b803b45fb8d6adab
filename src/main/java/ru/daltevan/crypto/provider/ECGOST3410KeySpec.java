package ru.daltevan.crypto.provider;

import java.security.spec.KeySpec;

/**
 * Base of the EC GOST R 34.10 key specs: holds the domain parameters.
 */
public class ECGOST3410KeySpec implements KeySpec
{
	protected ECParameterSpec params;

	protected ECGOST3410KeySpec(ECParameterSpec params)
	{
		this.params = params;
	}

	protected ECGOST3410KeySpec(String curve)
	{
		this.params = new ECGOST3410ParameterSpec(curve);
	}

	public ECParameterSpec getParams()
	{
		return params;
	}
}
