/*
 * Holds the issuer name and serial number that identify a certificate, for use either as a signer
 * identifier or as a recipient identifier.
 */
package ru.daltevan.crypto.cms;

import java.math.BigInteger;

import javax.security.auth.x500.X500Principal;

public class IssuerAndSerialNumber implements SignerIdentifier, RecipientIdentifier {

	private X500Principal issuer;
	private BigInteger serialNumber;

	IssuerAndSerialNumber(X500Principal issuer, BigInteger serialNumber) {
		this.issuer = issuer;
		this.serialNumber = serialNumber;
	}

	public X500Principal getIssuer() {
		return issuer;
	}

	public BigInteger getSerialNumber() {
		return serialNumber;
	}

	/**
	 * Prints the serial in hexadecimal, so 255 shows as "ff". A null serial leaves the line empty,
	 * while a null issuer prints "null".
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		String newLine = System.getProperty("line.separator");
		buf.append("issuer: " + issuer + newLine);
		buf.append("serialNumber: ");
		if (serialNumber!=null) buf.append(serialNumber.toString(16));
		buf.append(newLine);
		return buf.toString();
	}

}
