package ru.daltevan.crypto.pse;

/**
 * Thrown when a PSE can't be read, unpacked, generated or written.
 */
public class PSEException extends RuntimeException {
    public PSEException() {
        super();
    }

    public PSEException(String message) {
        super(message);
    }

    public PSEException(String message, Throwable cause) {
        super(message, cause);
    }
}
