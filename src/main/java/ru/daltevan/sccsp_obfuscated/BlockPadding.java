package ru.daltevan.sccsp_obfuscated;

import java.security.SecureRandom;

/**
 * Padding of the last block of a block cipher.
 */
public interface BlockPadding
{
    void initRandom(SecureRandom random)
        throws IllegalArgumentException;

    /**
     * Returns the number of pad bytes at the end of the block.
     */
    int unpaddedLength(byte[] block)
        throws CipherOperationException;

    /**
     * Pads data from offset to its end; returns the number of pad bytes written.
     */
    int padWithZeros(byte[] data, int offset);
}
