/*
 * Encodes a GOST R 34.10 key transport value: the encrypted session key, then, when transport
 * parameters were given, those parameters under implicit context tag 0, all in one DER sequence.
 */
package ru.daltevan.asn1.cryptopro;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * GostR3410-KeyTransport (RFC 4490):
 * <pre>
 * SEQUENCE {
 *   sessionEncryptedKey  Gost28147-89-EncryptedKey,
 *   transportParameters  [0] IMPLICIT GostR3410-TransportParameters OPTIONAL }
 * </pre>
 */
public class Gost3410_KeyTransport
	extends ASN1Encodable
{
	private EncryptedKey sessionEncryptedKey;
	private Gost3410_TransportParameters transportParameters;

	public Gost3410_KeyTransport(EncryptedKey sessionEncryptedKey, Gost3410_TransportParameters transportParameters)
	{
		this.sessionEncryptedKey = sessionEncryptedKey;
		this.transportParameters = transportParameters;
	}

	public DERObject toASN1Object()
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(sessionEncryptedKey);
		if (transportParameters != null)
		{
			// With implicit tagging the parameters' own SEQUENCE tag is replaced by [0], so a
			// reader must know the tagged content is a sequence.
			v.add(new DERTaggedObject(false, 0, transportParameters));
		}
		return new DERSequence(v);
	}
}
