/*
 * Picks the PSE type for a path: a path starting with pkcs11 in any case and containing a colon
 * gives the token variant, e.g. "PKCS11:0". An empty path gives RawPSE, and any other path gives
 * EncryptedPSE.
 */
package ru.daltevan.crypto.pse;

public class PSEFactory {
    public static PSE getInstance(String path, char[] pinArray) {
        if (PSEFactory.isPKCS11Token(path)) {
            return new PKCS11TokenPSE(path, pinArray);
        } else if (path.isEmpty()) {
            return new RawPSE(path, pinArray);
        } else {
            return new EncryptedPSE(path, pinArray);
        }
    }

    public static boolean isPKCS11Token(String path) {
        String pathFormatted = path.toLowerCase();
        return (pathFormatted.startsWith("pkcs11") && pathFormatted.indexOf(':') != -1);
    }
}
