package ru.daltevan.crypto.pkcs11.exception;

/**
 * Thrown by PKCS11Wrapper when the token is not present in its slot.
 */
public class TokenNotPresentException extends RuntimeException {
	public TokenNotPresentException(String message) {
		super(message);
	}
}
