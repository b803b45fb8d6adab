package ru.daltevan.asn1.cms;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;

/**
 * Attributes by type, kept in the order they were added. A type seen more than once holds a
 * Vector of its attributes in that order.
 */
public class AttributeTable
{
	private LinkedHashMap attributes = new LinkedHashMap();

	public AttributeTable(Map attrs)
	{
		attributes = new LinkedHashMap(attrs);
	}

	public AttributeTable(DEREncodableVector v)
	{
		for (int i = 0; i != v.size(); i++)
		{
			addAttribute(Attribute.getInstance(v.get(i)));
		}
	}

	public AttributeTable(ASN1Set s)
	{
		for (int i = 0; i != s.size(); i++)
		{
			addAttribute(Attribute.getInstance(s.getObjectAt(i)));
		}
	}

	private void addAttribute(Attribute a)
	{
		addAttribute(a.getAttrType(), a);
	}

	/**
	 * Adds the attribute after the others; a second attribute of the same type joins the first
	 * at its place.
	 */
	public void addAttribute(DERObjectIdentifier oid, Attribute a)
	{
		Object value = attributes.get(oid);
		if (value == null)
		{
			attributes.put(oid, a);
		}
		else
		{
			Vector v;
			if (value instanceof Attribute)
			{
				v = new Vector();
				v.addElement(value);
				v.addElement(a);
			}
			else
			{
				v = (Vector)value;
				v.addElement(a);
			}
			attributes.put(oid, v);
		}
	}

	/**
	 * Returns the first attribute of the given type, or null.
	 */
	public Attribute get(DERObjectIdentifier oid)
	{
		Object value = attributes.get(oid);
		if (value instanceof Vector)
		{
			return (Attribute)((Vector)value).elementAt(0);
		}
		return (Attribute)value;
	}

	/**
	 * Returns every attribute of the given type; empty if there is none.
	 */
	public ASN1EncodableVector getAll(DERObjectIdentifier oid)
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		Object value = attributes.get(oid);
		if (value instanceof Vector)
		{
			Enumeration e = ((Vector)value).elements();
			while (e.hasMoreElements())
			{
				v.add((Attribute)e.nextElement());
			}
		}
		else if (value != null)
		{
			v.add((Attribute)value);
		}
		return v;
	}

	/**
	 * Removes every attribute of the given type.
	 */
	public void removeAttribute(DERObjectIdentifier oid)
	{
		attributes.remove(oid);
	}

	public LinkedHashMap toLinkedHashMap()
	{
		return new LinkedHashMap(attributes);
	}

	/**
	 * The attributes in their order, as a vector ready for a SET.
	 */
	public ASN1EncodableVector toASN1EncodableVector()
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (Iterator it = attributes.values().iterator(); it.hasNext();)
		{
			Object value = it.next();
			if (value instanceof Vector)
			{
				Enumeration e = ((Vector)value).elements();
				while (e.hasMoreElements())
				{
					v.add(Attribute.getInstance(e.nextElement()));
				}
			}
			else
			{
				v.add(Attribute.getInstance(value));
			}
		}
		return v;
	}
}
