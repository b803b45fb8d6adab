package ru.daltevan.crypto.pkcs11.exception;

/**
 * Thrown by PKCS11Wrapper when any other error code reported by the token.
 */
public class TokenGeneralException extends RuntimeException {
	public TokenGeneralException(String message) {
		super(message);
	}
}
