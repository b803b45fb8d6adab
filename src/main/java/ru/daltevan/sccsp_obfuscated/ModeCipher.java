package ru.daltevan.sccsp_obfuscated;

import ru.daltevan.crypto.CipherParameters;

/**
 * Interface of mode
 */
public interface ModeCipher {
    /**
     * Initialization of the working mode specified parameters
     */
    void init(boolean forEncrypting, CipherParameters parameters)
            throws IllegalArgumentException;

    /**
     * Block processing
     */
    void processBlock(byte[] source, int offset, int length,
                      byte[] destination, int destOffset)
            throws IllegalArgumentException;

    /**
     * Reset the context
     */
    void reset();
}
