package ru.daltevan.crypto.cms;

/**
 * The key usage of a certificate does not allow the requested use.
 */
public class InappropriateKeyUsageException extends IllegalArgumentException {

	public InappropriateKeyUsageException(String message) {
		super(message);
	}
}
