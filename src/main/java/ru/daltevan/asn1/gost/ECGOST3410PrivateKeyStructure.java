package ru.daltevan.asn1.gost;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;

public class ECGOST3410PrivateKeyStructure
	extends ASN1Encodable
{
	/**
	 * Only one of these two fields is set, depending on the constructor. getKey and toASN1Object
	 * use whichever one is set.
	 */
	private DERObject keyInteger;
	private ASN1Sequence keySequence;

	public ECGOST3410PrivateKeyStructure(BigInteger s)
	{
		this.keyInteger = new DERInteger(s);
	}

	/**
	 * Constructor from ASN1Sequence
	 */
	public ECGOST3410PrivateKeyStructure(ASN1Sequence s)
	{
		this.keySequence = s;
	}

	/**
	 * Returns the key, read from the octet string at index 1 of the sequence when built from one.
	 */
	public BigInteger getKey()
	{
		if (keySequence == null)
		{
			return ((DERInteger)keyInteger).getValue();
		}

		ASN1OctetString octs = (ASN1OctetString)keySequence.getObjectAt(1);

		// Reads the octets as an unsigned big-endian value, so the single byte 0xFF gives 255, not
		// -1.
		return new BigInteger(1, octs.getOctets());
	}

	@Override
	public DERObject toASN1Object()
	{
		return keyInteger != null ? keyInteger : keySequence;
	}
}
