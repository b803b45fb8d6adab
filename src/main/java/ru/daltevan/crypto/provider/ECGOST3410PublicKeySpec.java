/*
 * Holds a GOST R 34.10 elliptic-curve public key as a curve point. The point is decoded from its
 * encoding against the curve of the given or named parameters.
 */
package ru.daltevan.crypto.provider;

import ru.daltevan.crypto.ecgost3410.ECPoint;

public class ECGOST3410PublicKeySpec extends ECGOST3410KeySpec
{
	private ECPoint		publicKey;
	
	ECGOST3410PublicKeySpec(ECPoint publicKey, ECParameterSpec params)
	{
		super(params);
		this.publicKey = publicKey;
	}
	
	public ECGOST3410PublicKeySpec(byte[] encodedPublicKey, String curve)
	{
		super(curve);
		// Decoding uses the curve of the parameters resolved from the curve name.
		this.publicKey = params.getECDomainParameters().getCurve().decodePoint(encodedPublicKey);
	}
	
	public ECGOST3410PublicKeySpec(byte[] encodedPublicKey, ECGOST3410ParameterSpec params)
	{
		super(params);
		if (params == null)
			throw new IllegalArgumentException("ECGOST3410ParameterSpec is null");
		this.publicKey = params.getECDomainParameters().getCurve().decodePoint(encodedPublicKey);
	}

	public byte[] getEncodedPublicKey()
	{
		return publicKey.encode(false);
	}

	public ECGOST3410ParameterSpec getParameterSpec()
	{
		// Only the curve name is carried into the new spec.
		return new ECGOST3410ParameterSpec(getParams().getECDomainParameters().getName());
	}

	ECPoint getPublicKey()
	{
		return publicKey;
	}

}
