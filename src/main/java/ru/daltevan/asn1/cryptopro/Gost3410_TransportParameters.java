/*
 * Holds the parameter set OID, an optional ephemeral public key and the UKM for GOST R 34.10 key
 * transport. The values come either from Java objects or from a parsed DER sequence, and
 * toASN1Object encodes them back. The public-key constructor turns a JCA key into a
 * SubjectPublicKeyInfo by parsing its encoded form, so both construction paths store the key in
 * the type that the encoding writes under implicit tag 0.
 */
package ru.daltevan.asn1.cryptopro;

import java.io.IOException;
import java.security.PublicKey;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * GostR3410-TransportParameters (RFC 4490):
 * <pre>
 * SEQUENCE {
 *   encryptionParamSet   OBJECT IDENTIFIER,
 *   ephemeralPublicKey   [0] IMPLICIT SubjectPublicKeyInfo OPTIONAL,
 *   ukm                  OCTET STRING }
 * </pre>
 */
public class Gost3410_TransportParameters
	extends ASN1Encodable
{
	private DERObjectIdentifier encryptionParamSet;
	private SubjectPublicKeyInfo ephemeralPublicKey;
	private ASN1OctetString ukm;

	public Gost3410_TransportParameters(DERObjectIdentifier encryptionParamSet, PublicKey ephemeralPublicKey, ASN1OctetString ukm)
	{
		this.encryptionParamSet = encryptionParamSet;
		// A null key leaves the field null, which drops the tagged element from the encoding.
		if (ephemeralPublicKey != null)
		{
			try
			{
				// The key's encoded bytes are parsed as a SubjectPublicKeyInfo. A malformed
				// encoding surfaces as IOException and is rethrown unchecked.
				this.ephemeralPublicKey = SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(ephemeralPublicKey.getEncoded()));
			}
			catch (IOException e)
			{
				throw new IllegalArgumentException("invalid ephemeral public key encoding", e);
			}
		}
		this.ukm = ukm;
	}

	public Gost3410_TransportParameters(ASN1Sequence seq)
	{
		encryptionParamSet = DERObjectIdentifier.getInstance(seq.getObjectAt(0));
		int i = 1;
		// The ephemeral key is the only tagged element, so its presence shifts the ukm from index
		// 1 to 2.
		if (seq.getObjectAt(i) instanceof ASN1TaggedObject)
		{
			ephemeralPublicKey = SubjectPublicKeyInfo.getInstance((ASN1TaggedObject)seq.getObjectAt(i++), false);
		}
		ukm = ASN1OctetString.getInstance(seq.getObjectAt(i));
	}

	public DERObjectIdentifier getEncryptionParamSet()
	{
		return encryptionParamSet;
	}

	public SubjectPublicKeyInfo getEphemeralPublicKey()
	{
		return ephemeralPublicKey;
	}

	public ASN1OctetString getUkm()
	{
		return ukm;
	}

	public DERObject toASN1Object()
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(encryptionParamSet);
		if (ephemeralPublicKey != null)
		{
			v.add(new DERTaggedObject(false, 0, ephemeralPublicKey));
		}
		v.add(ukm);
		return new DERSequence(v);
	}
}
