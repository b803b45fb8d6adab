/*
 * Holds a CRL issuer name, issue time and optional CRL number, and encodes them in that fixed
 * order as one SEQUENCE.
 */
package ru.daltevan.asn1.cades;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.x509.X509Name;

/**
 * CrlIdentifier ::= SEQUENCE { crlissuer Name, crlIssuedTime UTCTime,
 * crlNumber INTEGER OPTIONAL } (RFC 5126).
 */
public class CrlIdentifier
	extends ASN1Encodable
{
	private X509Name crlIssuer;
	private DERUTCTime crlIssuedTime;
	private DERInteger crlNumber;

	public CrlIdentifier(X509Name crlIssuer, DERUTCTime crlIssuedTime, BigInteger crlNumber)
	{
		this.crlIssuer = crlIssuer;
		this.crlIssuedTime = crlIssuedTime;
		// A null number leaves the field null, and the element is then left out; for example,
		// (issuer, time, null) encodes as a two-element SEQUENCE.
		if (crlNumber != null)
		{
			this.crlNumber = new DERInteger(crlNumber);
		}
	}

	public DERObject toASN1Object()
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		// Issuer and time are always added, in the order the ASN.1 definition fixes.
		v.add(crlIssuer);
		v.add(crlIssuedTime);
		if (crlNumber != null)
		{
			v.add(crlNumber);
		}
		return new DERSequence(v);
	}
}
