/*
 * Parses and encodes the OtherRecipientInfo ASN.1 structure: an object identifier followed by a
 * value whose form depends on it. The value is kept as the raw encodable and written back
 * unchanged.
 */
package ru.daltevan.sccsp_obfuscated;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;

/**
 * <p>
 * Структура информации о получателе
 * </p>
 *
 * <pre>
 *  OtherRecipientInfo ::= SEQUENCE {
 *    oriType OBJECT IDENTIFIER,
 *    oriValue ANY DEFINED BY oriType }
 * </pre>
 */
public class OtherRecipientInfo extends ASN1Encodable
{
		private DERObjectIdentifier type;
		private DEREncodable value;

		public OtherRecipientInfo(ASN1Sequence seq)
		{
				// Only the first two elements are read; any further elements are ignored.
				type = DERObjectIdentifier.getInstance(seq.getObjectAt(0));

				value = seq.getObjectAt(1);
		}

		public OtherRecipientInfo(DERObjectIdentifier oid, DEREncodable value)
		{
				this.type = oid;
				this.value = value;
		}

		/**
		 * Returns null for null, the same instance for an OtherRecipientInfo, and a new parse for
		 * a sequence. Any other input throws IllegalArgumentException naming its class.
		 */
		public static OtherRecipientInfo getInstance(Object obj)
		{
				if (obj == null)
				{
						return null;
				}
				if (obj instanceof OtherRecipientInfo)
				{
						return (OtherRecipientInfo) obj;
				}
				if (obj instanceof ASN1Sequence)
				{
						return new OtherRecipientInfo((ASN1Sequence) obj);
				}

				throw new IllegalArgumentException(
						"Invalid OtherRecipientInfo: "
								+ obj.getClass().getName());
		}

		public static OtherRecipientInfo getInstance(ASN1TaggedObject obj, boolean explicit)
		{
				// Takes the sequence from a tagged object, explicit or implicit as the caller
				// says, then parses it through the general getInstance.
				return getInstance(ASN1Sequence.getInstance(obj, explicit));
		}

	/**
	 *
	 * @return тип данных
	 */
	public DERObjectIdentifier getType()
		{
				return type;
		}

	/**
	 *
	 * @return данные
	 */
	public DEREncodable getValue()
		{
				return value;
		}

	/**
	 *
	 * @return ASN1 представление
	 */
	@Override
	public DERObject toASN1Object()
		{
				ASN1EncodableVector v = new ASN1EncodableVector();
				v.add(type);
				v.add(value);

				return new DERSequence(v);
		}
}
