/*
 * Extends X509CertSelector with its own subject key id byte array. Its equals and hashCode are
 * built from that array, the inherited subject key identifier, the serial number and the issuer
 * name.
 */
package ru.daltevan.sccsp_obfuscated;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.X509CertSelector;

import javax.security.auth.x500.X500Principal;

import ru.daltevan.util.Arrays;

/**
 * The KeyIdCertSelector selects X509Certificate(s) according to the subject
 * key identifier.
 * 
 */

public class KeyIdCertSelector extends X509CertSelector {

	byte[]	subjectKeyId	= null;

	/**
	 * Null-safe equality: two nulls match, and a null never matches a non-null.
	 */
	private boolean matches(Object one, Object another) {
		if (one != null) {
			return one.equals(another);
		}
		return (another == null);
	}

	public KeyIdCertSelector() {
		super();
	}

	public void setSubjectKeyId(byte[] id) {
		// Stores the caller's array itself, so changing that array later changes equals and
		// hashCode results.
		subjectKeyId = id;
	}

	public byte[] getSubjectKeyId() {
		return subjectKeyId;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof KeyIdCertSelector)) {
			return false;
		}

		KeyIdCertSelector selector = (KeyIdCertSelector) other;

		return Arrays.areEqual(subjectKeyId, selector.subjectKeyId)
				&& Arrays.areEqual(
						getSubjectKeyIdentifier(),
						selector.getSubjectKeyIdentifier())
				&& matches(getSerialNumber(), selector.getSerialNumber())
				&& matches(
						getIssuerAsString(),
						selector.getIssuerAsString());
	}

	@Override
	public X500Principal getIssuer()
	{
		try {
			byte[] issuerBytes = getIssuerAsBytes();
			if (issuerBytes != null) {
				return new X500Principal(issuerBytes);
			}

		} catch (IOException e) {
		}

		// Returned when no issuer is set or its encoding cannot be read.
		return null;
	}

	@Override
	public int hashCode() {
		// XORs together the same four values that equals compares, skipping the serial number and
		// the issuer when they are unset.
		int hash =
				Arrays.hashCode(
						subjectKeyId)
						^ Arrays.hashCode(
								getSubjectKeyIdentifier());

		BigInteger serialNumber;

		if ((serialNumber = getSerialNumber()) != null)
			hash ^= serialNumber.hashCode();

		String issuer;

		if ((issuer = getIssuerAsString()) != null)
			hash ^= issuer.hashCode();

		return hash;
	}
}
