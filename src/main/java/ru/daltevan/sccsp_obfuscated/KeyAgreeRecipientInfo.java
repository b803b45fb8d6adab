/*
 * Holds a CMS KeyAgreeRecipientInfo and converts it to and from its ASN.1 sequence. Parsing walks
 * the sequence with a running index, because the optional ukm element shifts the positions after
 * it. The value constructor fixes the version at 3. toASN1Object writes the same fields in the
 * same order with the same explicit tags, so its output parses back to equal fields. getInstance
 * accepts an existing instance, a sequence, or a tagged object that wraps one.
 */
package ru.daltevan.sccsp_obfuscated;

import org.bouncycastle.asn1.cms.OriginatorIdentifierOrKey;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class KeyAgreeRecipientInfo extends ASN1Encodable {
	private DERInteger version;
	private OriginatorIdentifierOrKey originator;
	private ASN1OctetString ukm;
	private AlgorithmIdentifier keyEncryptionAlgorithm;
	private ASN1Sequence recipientEncryptedKeys;

	public KeyAgreeRecipientInfo(ASN1Sequence seq) {
		// With a ukm the sequence has five elements at indices 0–4; without one it has four, and
		// the algorithm and keys sit at indices 2 and 3.
		int index = 0;

		version = (DERInteger) seq.getObjectAt(index++);
		// The originator is always explicitly tagged and must be a tagged object, or the cast
		// fails.
		originator = OriginatorIdentifierOrKey.getInstance((ASN1TaggedObject) seq.getObjectAt(index++), true);

		// Only ukm can be a tagged element at this position, so its presence is decided by type
		// alone.
		if (seq.getObjectAt(index) instanceof ASN1TaggedObject) {
			ukm = ASN1OctetString.getInstance((ASN1TaggedObject) seq.getObjectAt(index++), true);
		}
		keyEncryptionAlgorithm = AlgorithmIdentifier.getInstance(seq.getObjectAt(index++));
		recipientEncryptedKeys = (ASN1Sequence) seq.getObjectAt(index++);
	}

	public KeyAgreeRecipientInfo(OriginatorIdentifierOrKey originator, ASN1OctetString ukm,
			AlgorithmIdentifier keyEncryptionAlgorithm, ASN1Sequence recipientEncryptedKeys) {
		// Parsing keeps whatever version the input had, but values built here always carry 3.
		this.version = new DERInteger(3);
		this.originator = originator;
		this.ukm = ukm;
		this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
		this.recipientEncryptedKeys = recipientEncryptedKeys;
	}

	public static KeyAgreeRecipientInfo getInstance(Object obj) {
		// null is returned as null, and an existing instance is returned unchanged.
		if (obj == null || obj instanceof KeyAgreeRecipientInfo) {
			return (KeyAgreeRecipientInfo) obj;
		}

		if (obj instanceof ASN1Sequence) {
			return new KeyAgreeRecipientInfo((ASN1Sequence) obj);
		}

		throw new IllegalArgumentException("Illegal object in KeyAgreeRecipientInfo: " + obj.getClass().getName());
	}

	public static KeyAgreeRecipientInfo getInstance(ASN1TaggedObject obj, boolean explicit) {
		// explicit is passed to ASN1Sequence.getInstance, which unwraps the tag accordingly; the
		// sequence is then parsed as above.
		return getInstance(ASN1Sequence.getInstance(obj, explicit));
	}

	public AlgorithmIdentifier getKeyEncryptionAlgorithm() {
		return keyEncryptionAlgorithm;
	}

	public OriginatorIdentifierOrKey getOriginator() {
		return originator;
	}

	public ASN1Sequence getRecipientEncryptedKeys() {
		return recipientEncryptedKeys;
	}

	public ASN1OctetString getUkm() {
		return ukm;
	}

	public DERInteger getVersion() {
		return version;
	}

	/**
	 * Produce an object suitable for an ASN1OutputStream.
	 *
	 * <pre>
	 * KeyAgreeRecipientInfo ::= SEQUENCE {
	 * version CMSVersion,  -- always set to 3
	 * originator [0] EXPLICIT OriginatorIdentifierOrKey,
	 * ukm [1] EXPLICIT UserKeyingMaterial OPTIONAL, -- if yes - simply use OCTET STRING
	 * keyEncryptionAlgorithm AlgorithmIdentifier,
	 * recipientEncryptedKeys RecipientEncryptedKeys }
	 * RecipientEncryptedKeys ::= SEQUENCE OF RecipientEncryptedKey
	 *
	 * RecipientEncryptedKey ::= IssuerAndSerialNumber -- or IMPLICIT SEQUENCE {} of RecipientKeyIdentifier, subjectKeyIdentifier. Last one is OID
	 * </pre>
	 */
	public DERObject toASN1Object() {
		ASN1EncodableVector v = new ASN1EncodableVector();

		v.add(version);
		// The originator is always wrapped in an explicit [0] tag, matching how the parser reads
		// it.
		v.add(new DERTaggedObject(true, 0, originator));

		// ukm is written as an explicit [1] only when present, mirroring the optional check in
		// parsing.
		if (ukm != null) {
			v.add(new DERTaggedObject(true, 1, ukm));
		}

		v.add(keyEncryptionAlgorithm);
		v.add(recipientEncryptedKeys);

		return new DERSequence(v);
	}
}
