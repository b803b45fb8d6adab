package ru.daltevan.crypto.pkcs11.exception;

/**
 * Thrown by PKCS11Wrapper when the PIN is locked.
 */
public class TokenPINLockedException extends RuntimeException {
	public TokenPINLockedException(String message) {
		super(message);
	}
}
