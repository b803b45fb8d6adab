/*
 * Holds and encodes the KDF tree ASN.1 structure, made of a seed octet string and a counter bit
 * count. It is built from a parsed sequence or from both values, and is turned back into a DER
 * sequence.
 */
package ru.daltevan.sccsp_obfuscated;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;

/**
 * <p>
 * Параметры согласования ключа шифра
 * </p>
 *
 * <pre>
 * KdfTreeParameters ::= SEQUENCE {
 *        kdfSeed OCTET STRING,
 *        counterBits INTEGER DEFAULT 256
 * }
 * </pre>
 */
public class KdfTreeParameters extends ASN1Encodable
{
	private final DEROctetString kdfSeed;

	private DERInteger counterBits;

	public KdfTreeParameters(ASN1Sequence seq)
	{
		kdfSeed = (DEROctetString) seq.getObjectAt(0);

		// When the sequence has only the seed, counterBits is set to 256, so re-encoding writes
		// that value explicitly instead of leaving it out.
		counterBits = seq.size() > 1 ?
				(DERInteger) seq.getObjectAt(1) :
				new DERInteger(256);
	}

	public KdfTreeParameters(DEROctetString kdfSeed, DERInteger counterBits)
	{
		this.kdfSeed = kdfSeed;
		this.counterBits = counterBits;
	}

	public static KdfTreeParameters getInstance(Object o)
	{
		// A null input yields null, and an existing instance is returned as is.
		if ((o == null) || (o instanceof KdfTreeParameters))
		{
			return (KdfTreeParameters) o;
		}

		if (o instanceof ASN1Sequence)
		{
			return new KdfTreeParameters((ASN1Sequence) o);
		}

		throw new IllegalArgumentException("Invalid KDFTREEParameters: "
				+ o.getClass().getName());
	}

	public DERInteger getCounterBits()
	{
		return counterBits;
	}

	public DEROctetString getKdfSeed()
	{
		return kdfSeed;
	}

	@Override
	public DERObject toASN1Object()
	{
		ASN1EncodableVector vector = new ASN1EncodableVector();

		vector.add(kdfSeed);

		// counterBits is null only when the two-argument constructor was given null; the field is
		// then omitted.
		if (counterBits != null)
		{
			vector.add(counterBits);
		}

		return new DERSequence(vector);
	}
}
