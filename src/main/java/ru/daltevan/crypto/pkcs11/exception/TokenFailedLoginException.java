package ru.daltevan.crypto.pkcs11.exception;

/**
 * Thrown by PKCS11Wrapper when the username or password was rejected by the token.
 */
public class TokenFailedLoginException extends RuntimeException {
	public TokenFailedLoginException(String message) {
		super(message);
	}
}
