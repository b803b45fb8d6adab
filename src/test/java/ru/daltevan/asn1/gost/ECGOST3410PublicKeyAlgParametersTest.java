/*
 * Tests that public key parameters built from the named set found by OID encode that OID as the
 * first sequence element and show it in the XML text inside a publicKeyParamSet element.
 */
package ru.daltevan.asn1.gost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.junit.Test;

public class ECGOST3410PublicKeyAlgParametersTest
{
	@Test
	public void parametersBuiltFromANamedSetEncodeAndPrintItsOid()
	{
		DERObjectIdentifier setA = TC26ObjectIdentifiers.tc26_gost3410_2012_256_paramSetA;
		ECGOST3410PublicKeyAlgParameters params =
				new ECGOST3410PublicKeyAlgParameters(ECGOST3410NamedParameters.getByOID(setA));

		assertEquals(setA, ((ASN1Sequence)params.getDERObject()).getObjectAt(0));
		assertTrue(params.toXMLString("").contains("<publicKeyParamSet>" + setA.getId() + "</publicKeyParamSet>"));
	}
}
