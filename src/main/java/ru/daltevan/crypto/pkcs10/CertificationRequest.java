package ru.daltevan.crypto.pkcs10;

import org.bouncycastle.jce.PKCS10CertificationRequest;

/**
 * A PKCS#10 certification request (RFC 2986) read from its DER encoding.
 */
public class CertificationRequest extends PKCS10CertificationRequest {

	public CertificationRequest(byte[] encoded) {
		super(encoded);
	}
}
