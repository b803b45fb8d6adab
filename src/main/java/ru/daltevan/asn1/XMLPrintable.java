package ru.daltevan.asn1;

/**
 * An ASN.1 object that can write itself as XML.
 */
public interface XMLPrintable
{
	/**
	 * Writes the object as XML, wrapped in an element with the given name (a default name if
	 * null, no wrapping element if empty).
	 */
	String toXMLString(String name);
}
