/*
 * Wraps a parsed OCSP request and exposes its parts through the X509Extension interface.
 * Constructors parse DER from a stream or byte array, or take a ready ASN.1 object; accessors read
 * fields of the TBSRequest on each call. Both OID getters share collectExtensionOids.
 * getExtensionValue returns the encoded extension value, which OCSPRespGenerator.copyNonce uses to
 * carry a nonce into the response.
 */
package ru.daltevan.crypto.ocsp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Extension;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.ocsp.OCSPRequest;
import org.bouncycastle.asn1.ocsp.Request;
import org.bouncycastle.asn1.x509.X509Extensions;

/**
 * OCSP request
 *
 */
public class OCSPReq implements X509Extension {
	private OCSPRequest request;
	
	public OCSPReq(InputStream in) throws IOException {
		// Any parse failure, including runtime exceptions from the ASN.1 classes, is reported as
		// an IOException "malformed request" with the cause attached.
		try {
			request = OCSPRequest.getInstance(new ASN1InputStream(in).readObject());
		} catch (Exception e) {
			throw new IOException("malformed request",e);
		}
	}
	
	public OCSPReq(OCSPRequest r) {
		request = r;
	}
	
	public OCSPReq(byte[] r) throws IOException {
		this(new ByteArrayInputStream(r));
	}
	
	/**
	 * Returns the dotted OID strings whose critical flag equals c; when the request has no
	 * extensions at all it returns null rather than an empty set. Example: a request holding only
	 * a non-critical nonce gives an empty critical set and a one-element non-critical set.
	 */
	private Set collectExtensionOids(boolean c) {
		Set set = new HashSet();
		X509Extensions extensions = getRequestExtensions();

		if (extensions != null) {
			Enumeration e = extensions.oids();
			while (e.hasMoreElements()) {
				DERObjectIdentifier oid = (DERObjectIdentifier) e.nextElement();
				org.bouncycastle.asn1.x509.X509Extension ext= extensions.getExtension(oid);
				if (ext.isCritical() == c)
					set.add(oid.getId());
			}

			return set;
		} else
			return null;
	}
	
	private X509Extensions getRequestExtensions() {
		return request.getTbsRequest().getRequestExtensions();
	}
	
	@Override
	public Set getCriticalExtensionOIDs() {
		return collectExtensionOids(true);
	}

	/**
	 * Return ASN.1 encoded representation of this object.
	 */
	public byte[] getEncoded() throws IOException {
		return request.getEncoded();
	}
	
	@Override
	public byte[] getExtensionValue(String id) {
		X509Extensions extensions = getRequestExtensions();

		if (extensions != null) {
			org.bouncycastle.asn1.x509.X509Extension ext = extensions.getExtension(new DERObjectIdentifier(id));

			if (ext != null) {
				try {
					// Returns the DER encoding of the OCTET STRING wrapper, so copyNonce parses it
					// back to reach the nonce bytes; failures become unchecked because the
					// interface method declares no checked exceptions.
					return ext.getValue().getEncoded();
				} catch (Exception e) {
					throw new RuntimeException("error encoding", e);
				}
			}
		}

		return null;
	}
	
	@Override
	public Set getNonCriticalExtensionOIDs() {
		return collectExtensionOids(false);
	}
	
	/**
	 * @return The OCSP request as ASN.1 object
	 */
	public OCSPRequest getOCSPRequest() {
		return request;
	}
	
	/**
	 * @return Requests in this OCSP request
	 */
	public List<Request> getRequestList() {
		// A new list is built on each call, and each element is converted with
		// Request.getInstance.
		List<Request> rs=new ArrayList<Request>();
		Enumeration e =request.getTbsRequest().getRequestList().getObjects();
		while (e.hasMoreElements())
			rs.add(Request.getInstance(e.nextElement()));
		return rs;
	}
	
	/**
	 * @return Requestor name string
	 */
	public String getRequestorName() {
		if (request.getTbsRequest().getRequestorName()!=null)
			return request.getTbsRequest().getRequestorName().getName().toString();
		else
			return null;
	}
	
	/**
	 * @return Request version
	 */
	public int getVersion() {
		return request.getTbsRequest().getVersion().getValue().intValue();
	}
	
	/**
	 * @return Always false, critical extensions are not checked
	 */
	@Override
	public boolean hasUnsupportedCriticalExtension() {
		return false;
	}
	
	@Override
	public String toString() {
		return request.toString();
	}
	
	/**
	 * Performs no checks.
	 */
	public void validate() throws OCSPValidationException {
		
	}
}
