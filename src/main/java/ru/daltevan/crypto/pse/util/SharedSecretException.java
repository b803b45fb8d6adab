package ru.daltevan.crypto.pse.util;

import java.io.IOException;

/**
 * Thrown when a shared (split) PSE secret can't be reconstructed.
 */
public class SharedSecretException extends IOException {
    public SharedSecretException(String message) {
        super(message);
    }

    public SharedSecretException(String message, Throwable cause) {
        super(message, cause);
    }
}
