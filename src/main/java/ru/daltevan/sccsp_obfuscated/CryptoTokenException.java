/*
 * A checked exception that passes an optional message on to PSEException.
 */
package ru.daltevan.sccsp_obfuscated;

import ru.daltevan.crypto.pse.PSEException;

public class CryptoTokenException extends PSEException {
    public CryptoTokenException() {
        super();
    }
    
    public CryptoTokenException(String message) {
        super(message);
    }
}
