package ru.daltevan.sccsp_obfuscated;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Пара алгоритмов в ASN1, пара <A,B>
 */
public class AlgorithmPair extends AlgorithmIdentifier
{
	/**
	 * getDERObject encodes these two in this order as a two-element SEQUENCE.
	 */
	DERObject first;
	DERObject second;

	AlgorithmPair(ASN1Sequence seq)
	{
		super(seq);
		// Elements 0 and 1 become first and second. The same sequence is also handed to the
		// superclass constructor.
		first = (DERObject)seq.getObjectAt(0);
		second = (DERObject)seq.getObjectAt(1);
	}

	/**
	 * создать по паре объектов
	 * @param first первый
	 * @param second второй
	 */
	public AlgorithmPair(DERObject first, DERObject second)
	{
		super((DERObjectIdentifier)first);
		// getDERObject encodes only first and second, whatever the superclass holds.
		this.first = first;
		this.second = second;
	}

	/**
	 * превратить объект пару в объект ASN.1.
	 */
	@Override
	public DERObject getDERObject()
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(first);
		v.add(second);
		return new DERSequence(v);
	}
}
