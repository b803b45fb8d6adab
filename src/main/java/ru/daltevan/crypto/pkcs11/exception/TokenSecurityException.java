package ru.daltevan.crypto.pkcs11.exception;

/**
 * Thrown by PKCS11Wrapper when the PIN was rejected by the token.
 */
public class TokenSecurityException extends RuntimeException {
	public TokenSecurityException(String message) {
		super(message);
	}
}
