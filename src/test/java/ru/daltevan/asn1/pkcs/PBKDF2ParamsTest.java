/*
 * Tests this library's PBKDF2Params by encoding and reparsing it. Salt, iteration count and PRF
 * must come through the round trip unchanged, and an encoding without a PRF must read back as HMAC
 * with SHA-1.
 */
package ru.daltevan.asn1.pkcs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.junit.Test;

import ru.daltevan.asn1.gost.TC26ObjectIdentifiers;

public class PBKDF2ParamsTest
{
	private static final byte[] SALT = { 1, 2, 3, 4, 5, 6, 7, 8 };

	@Test
	public void keepsSaltIterationsAndPrfThroughEncoding() throws Exception
	{
		PBKDF2Params params = new PBKDF2Params(SALT, 2000, new AlgorithmIdentifier(TC26ObjectIdentifiers.tc26_hmac_gost3411_2012_512));

		PBKDF2Params read = PBKDF2Params.getInstance(ASN1Object.fromByteArray(params.getEncoded()));

		assertArrayEquals(SALT, read.getSalt());
		assertEquals(2000, read.getIterationCount().intValue());
		// The test expects the TC26 constant used above to read back as this dotted string.
		assertEquals("1.2.643.7.1.1.4.2", read.getPrfAlgorithmId().getObjectId().getId());
	}

	@Test
	public void absentPrfIsHmacWithSha1() throws Exception
	{
		// Bouncy Castle's own PBKDF2Params, built from salt and iteration count alone, writes no
		// PRF field; this gives the absent-PRF case.
		byte[] encoded = new org.bouncycastle.asn1.pkcs.PBKDF2Params(SALT, 1000).getEncoded();

		PBKDF2Params read = PBKDF2Params.getInstance(ASN1Object.fromByteArray(encoded));

		assertEquals(PKCSObjectIdentifiers.id_hmacWithSHA1, read.getPrfAlgorithmId().getObjectId());
	}
}
