/*
 * Parses and encodes the KEK identifier ASN.1 structure: a key identifier octet string followed by
 * an optional time and an optional other key attribute. Each optional part is kept as null when
 * absent and left out on encoding.
 */
package ru.daltevan.sccsp_obfuscated;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cms.OtherKeyAttribute;

/**
 * <p>
 * Идентификатор ключа шифрования ключей (KEK)
 * </p>
 *
 * <pre>
 * KekIdentifier ::= SEQUENCE {
 *   keyIdentifier OCTET STRING,
 *   date GeneralizedTime OPTIONAL,
 *   other OtherKeyAttribute OPTIONAL }
 * </pre>
 */
public class KekIdentifier extends ASN1Encodable
{

	private ASN1OctetString keyIdentifier;
	private DERGeneralizedTime date;
	private OtherKeyAttribute otherKeyAttribute;

	public KekIdentifier(ASN1Sequence seq)
	{
		keyIdentifier = (ASN1OctetString) seq.getObjectAt(0);

		// The element count decides the layout. One element means identifier only. Two elements
		// means the second is a GeneralizedTime if it is one and is otherwise parsed as
		// OtherKeyAttribute. Three means time, then attribute. More than three throws.
		switch (seq.size())
		{
			case 1:
				break;
			case 2:
				if (seq.getObjectAt(1) instanceof DERGeneralizedTime)
				{
					date = (DERGeneralizedTime) seq.getObjectAt(1);
				}
				else
				{
					otherKeyAttribute = OtherKeyAttribute.getInstance(seq.getObjectAt(1));
				}
				break;
			case 3:
				// With three elements, the second must be a DERGeneralizedTime or the cast throws
				// ClassCastException.
				date = (DERGeneralizedTime) seq.getObjectAt(1);
				otherKeyAttribute = OtherKeyAttribute.getInstance(seq.getObjectAt(2));
				break;
			default:
				throw new IllegalArgumentException(
						"Invalid KEKIdentifier");
		}
	}

	public static KekIdentifier getInstance(Object obj)
	{
		if (obj == null || obj instanceof KekIdentifier)
		{
			return (KekIdentifier) obj;
		}

		if (obj instanceof ASN1Sequence)
		{
			return new KekIdentifier((ASN1Sequence) obj);
		}

		throw new IllegalArgumentException("Invalid KEKIdentifier: "
				+ obj.getClass().getName());
	}

	/**
	 * Возвращает идентификатор ключа
	 *
	 * @return идентификатор ключа шифра в бинарном виде
	 */
	public ASN1OctetString getKeyIdentifier()
	{
		return keyIdentifier;
	}

	/**
	 * @return ASN1 представление
	 */
	@Override
	public DERObject toASN1Object()
	{
		ASN1EncodableVector vector = new ASN1EncodableVector();

		vector.add(keyIdentifier);

		// Optional fields are added only when set, so a parsed identifier encodes back with the
		// same elements in the same order.
		if (date != null)
		{
			vector.add(date);
		}

		if (otherKeyAttribute != null)
		{
			vector.add(otherKeyAttribute);
		}

		return new DERSequence(vector);
	}
}
