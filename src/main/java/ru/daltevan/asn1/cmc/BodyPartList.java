package ru.daltevan.asn1.cmc;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;

/**
 * BodyPartList ::= SEQUENCE SIZE (1..MAX) OF BodyPartID (RFC 5272).
 */
public class BodyPartList
{
	private List list = new ArrayList();

	public BodyPartList(ASN1Sequence seq)
	{
		for (Enumeration e = seq.getObjects(); e.hasMoreElements();)
		{
			list.add(DERInteger.getInstance(e.nextElement()));
		}
	}

	/**
	 * The body part ids as DERInteger objects.
	 */
	public List getList()
	{
		return list;
	}
}
