package ru.daltevan.crypto;

/**
 * Thrown when an invalid password is supplied.
 */
public class InvalidPasswordException extends IllegalArgumentException {
    /**
     * Constructs an InvalidPasswordException.
     */
    public InvalidPasswordException() {
        // Unchecked, because it extends IllegalArgumentException, so any handler for
        // IllegalArgumentException also catches it.
        super();
    }

    /**
     * Constructs an InvalidPasswordException.
     * 
     * @param msg
     *            the message describing the exception.
     */
    public InvalidPasswordException(String msg) {
        super(msg);
    }

    /**
     * Constructs an InvalidPasswordException.
     * 
     * @param msg
     *            the message describing the exception.
     * @param reason
     *            a cause of this exception
     */
    public InvalidPasswordException(String msg, Throwable reason) {
        super(msg, reason);
    }
}
