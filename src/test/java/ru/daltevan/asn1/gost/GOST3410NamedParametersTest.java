/*
 * Tests the reverse lookup of GOST R 34.10-94 named parameter sets. The p, q and a values of a
 * known set give back its name and count as a CryptoPro set, while changing only a gives no name.
 */
package ru.daltevan.asn1.gost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;

import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.cryptopro.GOST3410ParamSetParameters;
import org.junit.Test;

public class GOST3410NamedParametersTest
{
	@Test
	public void valuesOfACryptoProSetGiveItsName()
	{
		GOST3410ParamSetParameters b = GOST3410NamedParameters.getByOID(CryptoProObjectIdentifiers.gostR3410_94_CryptoPro_B);

		assertEquals("GostR3410-94-CryptoPro-B", GOST3410NamedParameters.getName(b.getP(), b.getQ(), b.getA()));
		assertTrue(GOST3410NamedParameters.isCryptoPro(b.getP(), b.getQ(), b.getA()));
	}

	@Test
	public void valuesOfNoSetGiveNoName()
	{
		GOST3410ParamSetParameters a = GOST3410NamedParameters.getByOID(CryptoProObjectIdentifiers.gostR3410_94_CryptoPro_A);
		// Adding one to a leaves p and q matching set A, so the lookup must compare all three
		// values to return no name.
		BigInteger otherA = a.getA().add(BigInteger.ONE);

		assertNull(GOST3410NamedParameters.getName(a.getP(), a.getQ(), otherA));
		assertFalse(GOST3410NamedParameters.isCryptoPro(a.getP(), a.getQ(), otherA));
	}
}
