/*
 * Represents a key-agreement recipient identifier that holds an IssuerAndSerialNumber. getInstance
 * parses one from a sequence or returns an existing instance. toASN1Object writes the
 * issuer-and-serial form, or an implicitly [0]-tagged empty value when none is held.
 */
package ru.daltevan.sccsp_obfuscated;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;

public class KeyAgreeRecipientIdentifier extends ASN1Encodable {
	private IssuerAndSerialNumber issuerAndSerial;

	private KeyAgreeRecipientIdentifier(ASN1Sequence seq) {
		issuerAndSerial = IssuerAndSerialNumber.getInstance(seq);
	}

	public KeyAgreeRecipientIdentifier(IssuerAndSerialNumber issuerAndSerial) {
		this.issuerAndSerial = issuerAndSerial;
	}

	public static KeyAgreeRecipientIdentifier getInstance(Object obj) {
		// A null argument yields null, and an existing instance is returned as is rather than
		// copied.
		if (obj == null || obj instanceof KeyAgreeRecipientIdentifier)
			return (KeyAgreeRecipientIdentifier) obj;
		if (obj instanceof ASN1Sequence)
			return new KeyAgreeRecipientIdentifier((ASN1Sequence) obj);

		// Tagged objects and all other types are rejected, so only the issuer-and-serial form can
		// be parsed.
		throw new IllegalArgumentException("Invalid KeyAgreeRecipientIdentifier: " + obj.getClass().getName());
	}

	public IssuerAndSerialNumber getIssuerAndSerialNumber() {
		return issuerAndSerial;
	}

	/**
	 * Produce an object suitable for an ASN1OutputStream.
	 *
	 * <pre>
	 *      KeyAgreeRecipientIdentifier ::= CHOICE {
	 *      IssuerAndSerialNumber,
	 *      RecipientKeyIdentifier }
	 * </pre>
	 */
	public DERObject toASN1Object() {
		if (issuerAndSerial != null) { // IssuerAndSerialNumber
			return issuerAndSerial.toASN1Object();
		}
		// Reached only when issuerAndSerial is null.
		return new DERTaggedObject(false, 0, null); // [0] TaggedObject
	}
}
