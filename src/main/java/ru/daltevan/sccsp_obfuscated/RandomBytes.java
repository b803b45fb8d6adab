package ru.daltevan.sccsp_obfuscated;

import java.security.SecureRandom;

/**
 * Random bytes
 */
public class RandomBytes {
    /**
     * Generating random byte block with the top bit of the first byte cleared
     */
    public static byte[] randomBytes(int length) {
        // Non-positive lengths give null, not an empty array.
        if (length <= 0)
            return null;
        SecureRandom random = new SecureRandom();
        byte[] result = new byte[length];
        random.nextBytes(result);
        // e.g. first byte 0xFF becomes 0x7F, so the block read as a signed big-endian number is
        // never negative.
        result[0] &= (~0x80);
        return result;
    }
}
