/*
 * Wraps an OCSP response, parsed from DER bytes or a stream or given as an ASN.1 object, and
 * exposes it through the X509Extension interface. Extension lookups go through
 * getResponseExtensions, and the two OID getters share collectExtensionOids.
 */
package ru.daltevan.crypto.ocsp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Extension;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.ocsp.OCSPResponse;
import org.bouncycastle.asn1.x509.X509Extensions;

/**
 * OCSP response class
 *
 */
public class OCSPResp implements X509Extension {
	private OCSPResponse response;
	
	public OCSPResp(InputStream in) throws IOException {
		// Every parse failure is rethrown as an IOException "malformed response" with the cause
		// attached.
		try {
			response = OCSPResponse.getInstance(new ASN1InputStream(in).readObject());
		} catch (Exception e) {
			throw new IOException("malformed response",e);
		}
	}
	
	public OCSPResp(OCSPResponse r) {
		response = r;
	}
	
	public OCSPResp(byte[] r) throws IOException {
		this(new ByteArrayInputStream(r));
	}
	
	/**
	 * Collects the dotted OID strings whose critical flag equals c; when getResponseExtensions
	 * yields null, the method returns null instead of an empty set.
	 */
	private Set collectExtensionOids(boolean c) {
		Set set = new HashSet();
		X509Extensions extensions = getResponseExtensions();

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
	
	private X509Extensions getResponseExtensions() {
		//Response extensions are not extracted
		return null;
	}
	
	@Override
	public Set getCriticalExtensionOIDs() {
		return collectExtensionOids(true);
	}

	/**
	 * Return ASN.1 encoded representation of this object.
	 */
	public byte[] getEncoded() throws IOException {
		// Encodes the whole OCSPResponse, including its status and any response bytes.
		return response.getEncoded();
	}
	
	@Override
	public byte[] getExtensionValue(String id) {
		X509Extensions extensions = getResponseExtensions();

		if (extensions != null) {
			org.bouncycastle.asn1.x509.X509Extension ext = extensions.getExtension(new DERObjectIdentifier(id));

			if (ext != null) {
				try {
					// Returns the encoded OCTET STRING wrapper of the value; encoding errors
					// become a RuntimeException because the interface method declares no checked
					// exception.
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
	 * @return The OCSP response as ASN.1 object
	 */
	public OCSPResponse getOCSPResponse() {
		return response;
	}
	
	@Override
	public boolean hasUnsupportedCriticalExtension() {
		// Always false, because critical extensions are not checked.
		return false;
	}
	
	@Override
	public String toString() {
		return response.toString();
	}
	
}
