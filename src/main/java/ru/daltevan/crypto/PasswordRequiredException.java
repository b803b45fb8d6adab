package ru.daltevan.crypto;

/**
 * Thrown when a password or PIN is needed but none was given and none may be asked for.
 */
public class PasswordRequiredException extends RuntimeException {
    public PasswordRequiredException(String msg) {
        super(msg);
    }
}
