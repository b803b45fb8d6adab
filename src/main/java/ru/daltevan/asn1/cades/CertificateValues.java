/*
 * Collects certificates in the order added. When encoded, each certificate becomes an element
 * parsed back from its own getEncoded() bytes, inside one SEQUENCE.
 */
package ru.daltevan.asn1.cades;

import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;

/**
 * CertificateValues ::= SEQUENCE OF Certificate (RFC 5126). The certificates are kept as added.
 */
public class CertificateValues
	extends ASN1Encodable
{
	/**
	 * getCertificates returns this list itself, so changes made through it change the encoding.
	 */
	private List certificates = new ArrayList();

	public void addCertificate(Certificate certificate)
	{
		certificates.add(certificate);
	}

	public List getCertificates()
	{
		return certificates;
	}

	public DERObject toASN1Object()
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (int i = 0; i < certificates.size(); i++)
		{
			try
			{
				v.add(ASN1Object.fromByteArray(((Certificate)certificates.get(i)).getEncoded()));
			}
			catch (Exception e)
			{
				// Any encoding or parse failure appears only here, at encoding time, not when the
				// certificate is added.
				throw new IllegalStateException("unable to encode certificate: " + e.getMessage(), e);
			}
		}
		return new DERSequence(v);
	}
}
