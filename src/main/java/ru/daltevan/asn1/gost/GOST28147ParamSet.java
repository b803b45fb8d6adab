/*
 * Wraps a single GOST 28147-89 parameter-set OID and encodes it as a one-element ASN.1 SEQUENCE,
 * and the sequence constructor and getInstance read that form back.
 */
package ru.daltevan.asn1.gost;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;

public class GOST28147ParamSet
	extends ASN1Encodable
{
	DERObjectIdentifier paramSet;

	public GOST28147ParamSet(
		ASN1Sequence seq)
	{
		// Only the first element is taken; an empty sequence throws NoSuchElementException, a
		// non-OID first element throws ClassCastException, and further elements are dropped, so
		// they are absent from toASN1Object's output.
		this.paramSet = (DERObjectIdentifier)seq.getObjects().nextElement();
	}

	public GOST28147ParamSet(
		DERObjectIdentifier paramSet)
	{
		this.paramSet = paramSet;
	}

	public static GOST28147ParamSet getInstance(
		Object obj)
	{
		// Null passes through as null; a type other than this class or a sequence throws
		// IllegalArgumentException.
		if (obj instanceof GOST28147ParamSet || obj == null)
		{
			return (GOST28147ParamSet)obj;
		}

		if (obj instanceof ASN1Sequence)
		{
			return new GOST28147ParamSet((ASN1Sequence)obj);
		}

		throw new IllegalArgumentException("invalid GOST28147ParamSet: " + obj.getClass().getName());
	}

	public static GOST28147ParamSet getInstance(
		ASN1TaggedObject		obj,
		boolean					explicit)
	{
		// The tagged object is unwrapped to a sequence first, with explicit passed through to
		// ASN1Sequence.getInstance.
		return getInstance(ASN1Sequence.getInstance(obj, explicit));
	}

	public DERObjectIdentifier getParamSet()
	{
		return this.paramSet;
	}

	/**
	 * <pre>
	 *   GOST28147ParamSet ::= SEQUENCE {paramSet OBJECT IDENTIFIER}
	 * </pre>
	 */
	@Override
	public DERObject toASN1Object()
	{
		ASN1EncodableVector v = new ASN1EncodableVector();

		v.add(this.paramSet);

		return new DERSequence(v);
	}
}
