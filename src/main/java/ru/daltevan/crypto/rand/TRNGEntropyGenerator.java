/*
 * Supplies ENTROPY_SIZE bytes from a native random source reached through
 * TrueRandomNumberGenerator. A static block tries to load the trand library and records the
 * result, which isInited reports. getEntropy relies on the native availability check instead. It
 * throws IOException when the source is unavailable or reports a failed fill.
 */
package ru.daltevan.crypto.rand;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Entropy generator which uses: native TRNG library and its Java class
 */
public class TRNGEntropyGenerator implements EntropyGenerator {

    private final TrueRandomNumberGenerator trueRandomGenerator = new TrueRandomNumberGenerator();

    /**
     * Flag shows library load result
     */
    private static boolean libraryLoaded = false;

    static {

        try {
            //trying to load native TRNG library
            AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    System.loadLibrary("trand");
                    return null;
                }
            });
            // The flag is set only if loadLibrary returns; a load failure is printed and leaves it
            // false instead of failing class initialization.
            libraryLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            System.err.println(e);
        }

    }

    /**
     * Collects entropy
     *
     * @return entropy
     * @throws IOException
     */
    public byte[] getEntropy() throws UnsatisfiedLinkError, IOException {
        if (!trueRandomGenerator.available())
            throw new IOException("TRNG is not available");
        byte[] entropy = new byte[ENTROPY_SIZE];
        if (!trueRandomGenerator.nextBytes(entropy))
            throw new IOException("TRNG failed to generate entropy");
        return entropy;
    }

    /**
     * No interactive sampling is involved, so these methods are unsupported.
     */
    public int getPercent() {
        throw new java.lang.UnsupportedOperationException();
    }

    public boolean handleSample(int key) throws UnsatisfiedLinkError, IOException {
        throw new java.lang.UnsupportedOperationException();
    }

    @Override
    public boolean isInited() {
        return libraryLoaded;
    }

}
