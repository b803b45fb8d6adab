/*
 * Tests PSKInformation by encoding it and decoding it again through roundTrip. Attributes,
 * validity bounds and the key must come back unchanged when given. Optional parts must come back
 * null when left out, and a single validity bound must leave the other null. A null key must be
 * rejected by the constructor. The two OIDs serve only as attribute keys in the table.
 */
package ru.daltevan.asn1.psk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;
import java.util.LinkedHashMap;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import org.junit.Test;

import ru.daltevan.asn1.cms.AttributeTable;

public class PSKInformationTest
{
	private static final DERObjectIdentifier CLIENT_ID = new DERObjectIdentifier("1.2.840.113549.1.9.2");
	private static final DERObjectIdentifier CLIENT_KEY_ID = new DERObjectIdentifier("1.2.840.113549.1.9.21");
	private static final byte[] PSK = "0123456789abcdef0123456789abcdef".getBytes();

	/**
	 * getInstance is given the encoded bytes directly, so each test covers both encoding and
	 * parsing.
	 */
	private static PSKInformation roundTrip(PSKInformation info) throws Exception
	{
		return PSKInformation.getInstance(info.getEncoded());
	}

	@Test
	public void withValidityAndAttributesDecodesToSameValues() throws Exception
	{
		// A LinkedHashMap keeps the two attributes in insertion order for the AttributeTable.
		LinkedHashMap attrs = new LinkedHashMap();
		attrs.put(CLIENT_ID, new Attribute(CLIENT_ID, new DERSet(new DERUTF8String("client-1"))));
		// The key-id value is itself a DER-encoded UTF8String wrapped in an octet string; the test
		// unwraps and parses it again at the end.
		attrs.put(CLIENT_KEY_ID, new Attribute(CLIENT_KEY_ID,
				new DERSet(new DEROctetString(new DERUTF8String("key-42").getDEREncoded()))));
		Date notBefore = new Date(1700000000000L);
		Date notAfter = new Date(1800000000000L);

		PSKInformation read = roundTrip(new PSKInformation(new AttributeTable(attrs), notBefore, notAfter, PSK));

		assertArrayEquals(PSK, read.getPsk().getOctets());
		assertEquals(notBefore, read.getValidity().getNotBeforeDate());
		assertEquals(notAfter, read.getValidity().getNotAfterDate());
		AttributeTable table = new AttributeTable(read.getAttributes());
		assertEquals("client-1",
				((DERUTF8String)table.get(CLIENT_ID).getAttrValues().getObjectAt(0)).getString());
		byte[] keyId = ((DEROctetString)table.get(CLIENT_KEY_ID).getAttrValues().getObjectAt(0)).getOctets();
		assertEquals("key-42", ((DERUTF8String)new ASN1InputStream(keyId).readObject()).getString());
	}

	@Test
	public void withoutValidityAndAttributesHoldsOnlyThePsk() throws Exception
	{
		PSKInformation read = roundTrip(new PSKInformation(null, null, null, PSK));

		assertArrayEquals(PSK, read.getPsk().getOctets());
		assertNull(read.getAttributes());
		assertNull(read.getValidity());
		// The test expects no version when only the key is present.
		assertNull(read.getVersion());
	}

	@Test
	public void validityWithOneBoundLeavesTheOtherAbsent() throws Exception
	{
		Date notAfter = new Date(1800000000000L);

		PSKInformation read = roundTrip(new PSKInformation(null, null, notAfter, PSK));

		assertNull(read.getValidity().getNotBeforeDate());
		assertEquals(notAfter, read.getValidity().getNotAfterDate());
	}

	@Test(expected = IllegalArgumentException.class)
	public void nullPskIsRejected()
	{
		// The non-null notBefore shows that the rejection comes from the missing key alone.
		new PSKInformation(null, new Date(), null, null);
	}
}
