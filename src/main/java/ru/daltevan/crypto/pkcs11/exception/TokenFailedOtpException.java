package ru.daltevan.crypto.pkcs11.exception;

/**
 * Thrown by PKCS11Wrapper when the one-time password was rejected by the token.
 */
public class TokenFailedOtpException extends RuntimeException {
	public TokenFailedOtpException(String message) {
		super(message);
	}
}
