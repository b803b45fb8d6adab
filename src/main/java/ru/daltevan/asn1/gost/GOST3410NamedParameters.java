package ru.daltevan.asn1.gost;

import java.math.BigInteger;
import java.util.Enumeration;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.cryptopro.GOST3410ParamSetParameters;

/**
 * The CryptoPro GOST R 34.10-94 parameter sets, looked up by OID, by name or by their p, q, a values.
 */
public class GOST3410NamedParameters
{
	public static GOST3410ParamSetParameters getByOID(DERObjectIdentifier oid)
	{
		return org.bouncycastle.asn1.cryptopro.GOST3410NamedParameters.getByOID(oid);
	}

	public static DERObjectIdentifier getOID(String name)
	{
		return org.bouncycastle.asn1.cryptopro.GOST3410NamedParameters.getOID(name);
	}

	/**
	 * Returns the name of the CryptoPro set whose p, q and a match, or null when none does.
	 */
	public static String getName(BigInteger p, BigInteger q, BigInteger a)
	{
		Enumeration<?> names = org.bouncycastle.asn1.cryptopro.GOST3410NamedParameters.getNames();
		while (names.hasMoreElements())
		{
			String name = (String)names.nextElement();
			GOST3410ParamSetParameters params = org.bouncycastle.asn1.cryptopro.GOST3410NamedParameters.getByName(name);
			if (params.getP().equals(p) && params.getQ().equals(q) && params.getA().equals(a))
			{
				return name;
			}
		}
		return null;
	}

	public static boolean isCryptoPro(BigInteger p, BigInteger q, BigInteger a)
	{
		return getName(p, q, a) != null;
	}
}
