/*
 * Holds a GOST 28147-89 encrypted key, its MAC and an optional mask key, read from or written to a
 * DER sequence. The sequence constructor reads fields by position, getInstance routes sequences to
 * it, and toASN1Object writes the fields back in the same order. The two-argument constructor
 * leaves the mask key null, so it is then left out of the encoding.
 */
package ru.daltevan.asn1.cryptopro;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * Gost28147-89-EncryptedKey (RFC 4490):
 * <pre>
 * SEQUENCE {
 *   encryptedKey         Gost28147-89-Key,
 *   maskKey              [0] IMPLICIT Gost28147-89-Key OPTIONAL,
 *   macKey               Gost28147-89-MAC }
 * </pre>
 */
public class EncryptedKey
	extends ASN1Encodable
{
	private ASN1OctetString encryptedKey;
	private ASN1OctetString maskKey;
	private ASN1OctetString macKey;

	public EncryptedKey(ASN1OctetString encryptedKey, ASN1OctetString macKey)
	{
		this.encryptedKey = encryptedKey;
		this.macKey = macKey;
	}

	public EncryptedKey(ASN1Sequence seq)
	{
		encryptedKey = ASN1OctetString.getInstance(seq.getObjectAt(0));
		int i = 1;
		// The mask key is the only tagged element, so a tagged second element is taken as it and
		// the MAC index moves from 1 to 2.
		if (seq.getObjectAt(i) instanceof ASN1TaggedObject)
		{
			// The post-increment reads index 1, then leaves i at 2 for the MAC.
			maskKey = ASN1OctetString.getInstance((ASN1TaggedObject)seq.getObjectAt(i++), false);
		}
		macKey = ASN1OctetString.getInstance(seq.getObjectAt(i));
	}

	public static EncryptedKey getInstance(Object obj)
	{
		if (obj == null || obj instanceof EncryptedKey)
		{
			return (EncryptedKey)obj;
		}
		if (obj instanceof ASN1Sequence)
		{
			return new EncryptedKey((ASN1Sequence)obj);
		}
		throw new IllegalArgumentException("unknown object in EncryptedKey: " + obj.getClass().getName());
	}

	public ASN1OctetString getEncryptedKey()
	{
		return encryptedKey;
	}

	public ASN1OctetString getMacKey()
	{
		return macKey;
	}

	public DERObject toASN1Object()
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(encryptedKey);
		if (maskKey != null)
		{
			// Implicit [0] replaces the OCTET STRING tag, matching how the sequence constructor
			// reads it back.
			v.add(new DERTaggedObject(false, 0, maskKey));
		}
		v.add(macKey);
		return new DERSequence(v);
	}
}
