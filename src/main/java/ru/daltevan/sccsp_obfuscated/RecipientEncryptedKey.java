/*
 * Parses and encodes the RecipientEncryptedKey ASN.1 structure: a key agreement recipient
 * identifier followed by the encrypted key octet string. Parsing goes only through getInstance,
 * since the sequence constructor is private; the public constructor builds an instance for
 * encoding.
 */
package ru.daltevan.sccsp_obfuscated;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;

/**
 * <p>
 * Информация о ключе получателя
 * </p>
 *
 * <pre>
 * RecipientEncryptedKey ::= SEQUENCE {
 *         keyEncAlgorithm KeyAgreeRecipientIdentifier,
 *         encryptedKey EncryptedKey }
 * </pre>
 */
public class RecipientEncryptedKey extends ASN1Encodable
{
	/**
	 * Holds the recipient identifier, the first sequence element, returned by getIdentifier.
	 */
	private KeyAgreeRecipientIdentifier keyEncAlgorithm;
	private ASN1OctetString encryptedKey;

	private RecipientEncryptedKey(ASN1Sequence sequence)
	{
		// The first element may be in any form that KeyAgreeRecipientIdentifier.getInstance
		// accepts. The second must already be an octet string, or the cast throws
		// ClassCastException.
		keyEncAlgorithm = KeyAgreeRecipientIdentifier
				.getInstance(sequence.getObjectAt(0));
		encryptedKey = (ASN1OctetString) sequence.getObjectAt(1);
	}

	public RecipientEncryptedKey(KeyAgreeRecipientIdentifier id,
								 ASN1OctetString encryptedKey)
	{
		this.keyEncAlgorithm = id;
		this.encryptedKey = encryptedKey;
	}

	public static RecipientEncryptedKey getInstance(Object o)
	{
		if ((o == null) || (o instanceof RecipientEncryptedKey))
		{
			return (RecipientEncryptedKey) o;
		}
		if (o instanceof ASN1Sequence)
		{
			return new RecipientEncryptedKey((ASN1Sequence) o);
		}

		throw new IllegalArgumentException("Invalid RecipientEncryptedKey: "
				+ o.getClass().getName());
	}

	/**
	 * Возвращает идентификатор получателя ключа
	 *
	 * @return идентификатор получателя
	 */
	public KeyAgreeRecipientIdentifier getIdentifier()
	{
		return keyEncAlgorithm;
	}

	/**
	 * Возвращает ключ в зашифрованном виде
	 *
	 * @return зашифрованный ключ в бинарном представлении
	 */
	public ASN1OctetString getEncryptedKey()
	{
		return encryptedKey;
	}

	/**
	 * @return ASN1 представление
	 */
	@Override
	public DERObject toASN1Object()
	{
		ASN1EncodableVector vector = new ASN1EncodableVector();

		// Identifier first, encrypted key second, matching the order the sequence constructor
		// reads them.
		vector.add(keyEncAlgorithm);
		vector.add(encryptedKey);

		return new DERSequence(vector);
	}
}
