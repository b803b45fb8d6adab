package ru.daltevan.crypto.pkcs11.exception;

/**
 * Thrown by PKCS11Wrapper when the token does not support the mechanism.
 */
public class TokenUsupportedMechanismException extends RuntimeException {
	public TokenUsupportedMechanismException(String message) {
		super(message);
	}
}
