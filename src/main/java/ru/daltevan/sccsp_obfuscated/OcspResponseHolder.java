package ru.daltevan.sccsp_obfuscated;

import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.ocsp.SingleResponse;

/**
 * A BasicOCSPResponse carried as a CRL, so that it can stand in a CertStore next to X509CRLs.
 */
public class OcspResponseHolder extends CRL
{
	private BasicOCSPResponse basicOCSPResponse;

	public OcspResponseHolder(BasicOCSPResponse basicOCSPResponse)
	{
		super("OCSP");
		this.basicOCSPResponse = basicOCSPResponse;
	}

	public BasicOCSPResponse getBasicOCSPResponse()
	{
		return basicOCSPResponse;
	}

	/**
	 * True when a single response for the certificate's serial number has the status revoked.
	 */
	public boolean isRevoked(Certificate cert)
	{
		if (!(cert instanceof X509Certificate))
		{
			return false;
		}
		ASN1Sequence responses = basicOCSPResponse.getTbsResponseData().getResponses();
		for (int i = 0; i < responses.size(); i++)
		{
			SingleResponse response = SingleResponse.getInstance(responses.getObjectAt(i));
			if (response.getCertID().getSerialNumber().getValue().equals(((X509Certificate)cert).getSerialNumber())
				&& response.getCertStatus().getTagNo() == 1)
			{
				return true;
			}
		}
		return false;
	}

	public String toString()
	{
		return basicOCSPResponse.toString();
	}
}
