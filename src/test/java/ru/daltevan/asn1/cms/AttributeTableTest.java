/*
 * Tests that AttributeTable keeps attributes in the order they were first added. The order is
 * checked through toASN1EncodableVector, through toLinkedHashMap, and after rebuilding a table
 * from that map. Each attribute holds one integer, so the value read back shows which of several
 * same-type attributes a lookup returned. A, B and C are three distinct OIDs used only as keys.
 */
package ru.daltevan.asn1.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.junit.Test;

public class AttributeTableTest
{
	private static final DERObjectIdentifier A = new DERObjectIdentifier("1.3.6.1.4.1.5849.2.1.3");
	private static final DERObjectIdentifier B = new DERObjectIdentifier("1.2.840.113549.1.9.21");
	private static final DERObjectIdentifier C = new DERObjectIdentifier("1.2.840.113549.1.9.2");

	private static Attribute attr(DERObjectIdentifier type, int value)
	{
		return new Attribute(type, new DERSet(new DERInteger(value)));
	}

	/**
	 * Lists the type OIDs of a vector's attributes in vector order, for comparison with ids.
	 */
	private static List<String> types(ASN1EncodableVector v)
	{
		List<String> types = new ArrayList<String>();
		for (int i = 0; i < v.size(); i++)
		{
			types.add(Attribute.getInstance(v.get(i)).getAttrType().getId());
		}
		return types;
	}

	private static List<String> ids(DERObjectIdentifier... oids)
	{
		List<String> ids = new ArrayList<String>();
		for (DERObjectIdentifier oid : oids)
		{
			ids.add(oid.getId());
		}
		return ids;
	}

	@Test
	public void keepsAttributesInTheirOrder()
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(attr(A, 1));
		v.add(attr(B, 2));
		v.add(attr(C, 3));

		AttributeTable table = new AttributeTable(v);

		assertEquals(ids(A, B, C), types(table.toASN1EncodableVector()));
		assertEquals(Arrays.asList(A, B, C), new ArrayList(table.toLinkedHashMap().keySet()));
		// Rebuilding from the map must give the same order, which only an insertion-ordered map
		// preserves.
		assertEquals(ids(A, B, C), types(new AttributeTable(table.toLinkedHashMap()).toASN1EncodableVector()));
	}

	@Test
	public void repeatedTypeStaysAtItsFirstPlace()
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(attr(A, 1));
		v.add(attr(B, 2));
		v.add(attr(A, 3));

		AttributeTable table = new AttributeTable(v);

		// The second A (value 3) is grouped at A's first place, giving A, A, B instead of the
		// input order A, B, A. get returns the first A (value 1), and getAll returns both.
		assertEquals(ids(A, A, B), types(table.toASN1EncodableVector()));
		assertEquals(new DERInteger(1), table.get(A).getAttrValues().getObjectAt(0));
		assertEquals(2, table.getAll(A).size());
		assertEquals(0, table.getAll(C).size());
		assertNull(table.get(C));
	}

	@Test
	public void removedAndAddedAgainGoesLast()
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(attr(A, 1));
		v.add(attr(B, 2));
		AttributeTable table = new AttributeTable(v);

		table.removeAttribute(A);
		table.addAttribute(A, attr(A, 5));

		// Removal drops A's slot, so the new A is appended after B rather than restored to the
		// front.
		assertEquals(ids(B, A), types(table.toASN1EncodableVector()));
		assertEquals(new DERInteger(5), table.get(A).getAttrValues().getObjectAt(0));
	}
}
