/*
 * Collects CRLs and basic OCSP responses in two lists, in the order added. Encoding writes each
 * non-empty list as an explicitly tagged SEQUENCE, [0] for CRLs and [1] for OCSP. Only [0] and [1]
 * can appear in the output.
 */
package ru.daltevan.asn1.cades;

import java.io.IOException;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.x509.CertificateList;

/**
 * RevocationValues ::= SEQUENCE { crlVals [0] SEQUENCE OF CertificateList OPTIONAL,
 * ocspVals [1] SEQUENCE OF BasicOCSPResponse OPTIONAL, otherRevVals [2] OtherRevVals OPTIONAL }
 * (RFC 5126), explicitly tagged. Values are kept in the order added.
 */
public class RevocationValues
	extends ASN1Encodable
{
	private List crlVals = new ArrayList();
	private List ocspVals = new ArrayList();

	public void addCertificateList(X509CRL crl) throws CRLException, IOException
	{
		// Each CRL is converted when added, by reparsing its encoded bytes as a CertificateList;
		// on CRLException or IOException nothing is added.
		crlVals.add(CertificateList.getInstance(ASN1Object.fromByteArray(crl.getEncoded())));
	}

	public void addBasicOCSPResponse(BasicOCSPResponse response)
	{
		ocspVals.add(response);
	}

	/**
	 * Returns the live list, which holds CertificateList objects, not the X509CRL instances passed
	 * in.
	 */
	public List getCrlVals()
	{
		return crlVals;
	}

	public List getBasicOCSPResponses()
	{
		return ocspVals;
	}

	public DERObject toASN1Object()
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		// An empty list is left out entirely rather than written as an empty tagged SEQUENCE; with
		// nothing added, the result is an empty SEQUENCE.
		if (!crlVals.isEmpty())
		{
			v.add(new DERTaggedObject(true, 0, toSequence(crlVals)));
		}
		if (!ocspVals.isEmpty())
		{
			v.add(new DERTaggedObject(true, 1, toSequence(ocspVals)));
		}
		return new DERSequence(v);
	}

	/**
	 * Each element must be an ASN1Encodable; both add methods store only such objects.
	 */
	private static DERSequence toSequence(List values)
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (int i = 0; i < values.size(); i++)
		{
			v.add((ASN1Encodable)values.get(i));
		}
		return new DERSequence(v);
	}
}
