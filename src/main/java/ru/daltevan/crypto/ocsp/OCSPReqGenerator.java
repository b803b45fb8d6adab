package ru.daltevan.crypto.ocsp;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ocsp.CertID;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPRequest;
import org.bouncycastle.asn1.ocsp.Request;
import org.bouncycastle.asn1.ocsp.TBSRequest;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509ExtensionsGenerator;

/**
 * Generator for OCSP requests
 */

public class OCSPReqGenerator {
	/**
	 * The issuer is fixed for this generator. Every certificate in a request must name it as
	 * issuer.
	 */
	private X509Certificate issuerCertificate;
	/**
	 * This one name drives the CertID algorithm identifier and both hashes in each CertID.
	 */
	private String hashAlgorithm="SHA-1";
	private int nonceLength=8;
	
	public OCSPReqGenerator(X509Certificate issuerCertificate) {
		this.issuerCertificate=issuerCertificate;
	}
	
	/**
	 * Generate OCSP request for single certificate
	 * 
	 * @param clientCert Client certificate
	 * @return OCSP request instance
	 * @throws OCSPInternalException
	 */
	public OCSPReq generate(X509Certificate clientCert) throws OCSPInternalException {
		List<X509Certificate> cl=new ArrayList<X509Certificate>();
		cl.add(clientCert);
		return generate(cl);
	}

	/**
	 * Generate OCSP request for list of client certificates
	 * 
	 * All certificates must be issued by the issuer certificate
	 * 
	 * @param clientCert Client certificates
	 * @return OCSP request for client's certificates
	 * @throws OCSPInternalException
	 */
	public OCSPReq generate(List<X509Certificate> clientCert)
			throws OCSPInternalException {
		// Issuer names are compared as encoded bytes, so equal names with different encodings are
		// rejected.
		byte[] subjectHash=issuerCertificate.getSubjectX500Principal().getEncoded();
		
		//Request data
		ASN1EncodableVector requests = new ASN1EncodableVector();
		// An empty list is not rejected and yields a request with no entries.
		for (int i=0;i<clientCert.size();i++) {
			X509Certificate c=clientCert.get(i);
			//Check certificate
			byte[] issuerHash=c.getIssuerX500Principal().getEncoded();
			// One mismatching certificate aborts the whole request, so no partial request is
			// returned.
			if (!Arrays.equals(subjectHash, issuerHash))
				throw new OCSPInternalException("invalid certificate issuer");
			//For each certificate we build a separate request
			AlgorithmIdentifier algId = new AlgorithmIdentifier(OCSPUtils.getDigestOID(hashAlgorithm));
			// The name hash comes from the client certificate, while the key hash comes from the
			// issuer certificate.
			DEROctetString issuerNameHash = new DEROctetString(OCSPUtils.getIssuerNameHash(c, hashAlgorithm));
			DEROctetString issuerKeyHash = new DEROctetString(OCSPUtils.getPublicKeyHash(issuerCertificate, hashAlgorithm));
			DERInteger serialNumber = new DERInteger(c.getSerialNumber());
			CertID cid = new CertID(algId, issuerNameHash, issuerKeyHash, serialNumber);
			Request rq = new Request(cid, null);
			requests.add(rq);
		}
		
		X509Extensions requestExtensions = null;
		//Add nonce extension if necessary
		if (nonceLength>0) {
			byte[] nonce = new byte[nonceLength];
			// Each request gets fresh random octets, so two requests carry different nonces.
			new SecureRandom().nextBytes(nonce);
			DEROctetString value = new DEROctetString(nonce);
			X509ExtensionsGenerator extgen = new X509ExtensionsGenerator();			
			extgen.addExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, value);
			requestExtensions = extgen.generate();
		}
		// The request has no requestor name and no signature.
		TBSRequest tbsReq = new TBSRequest(null,new DERSequence(requests),requestExtensions);
		return new OCSPReq(new OCSPRequest(tbsReq,null));
	}

	/**
	 * @return The name of hash algorithm
	 */
	public String getHashAlgorithm() {
		return hashAlgorithm;
	}

	/**
	 * @return Nonce octet length
	 */
	public int getNonceLength() {
		return nonceLength;
	}

	/**
	 * Sets hash function name
	 * 
	 * @param hashAlgorithm Hash algorithm name
	 */
	public void setHashAlgorithm(String hashAlgorithm) {
		this.hashAlgorithm = hashAlgorithm;
	}

	/**
	 * Sets nonce length (in octets)
	 * 
	 * @param nonceLength Nonce length, no nonce if not positive
	 */
	public void setNonceLength(int nonceLength) {
		this.nonceLength = nonceLength;
	}
	
}
