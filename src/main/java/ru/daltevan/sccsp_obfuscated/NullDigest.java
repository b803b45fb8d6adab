package ru.daltevan.sccsp_obfuscated;

import java.io.ByteArrayOutputStream;

/**
 * Implementation of the null digest
 */
public class NullDigest implements Digest, Cloneable {

    /**
     * Output stream
     */
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    /**
     * Constructor
     */
    public NullDigest() {
    }

    /**
     * Obtain digest length
     */
    @Override
    public int getDigestSize() {
        // Grows with input, so read it after the last update when sizing the output buffer.
        return buffer.size();
    }

    /**
     * Copy the context
     */
    @Override
    public final Object clone()
            throws CloneNotSupportedException {
        // The new instance gets a copy of the bytes, so the two evolve independently.
        NullDigest result = new NullDigest();
        result.update(buffer.toByteArray(), 0, buffer.size());
        return result;
    }

    /**
     * Obtain digest
     */
    @Override
    public int doFinal(byte[] out, int offset) {
        // The output is the raw input; out needs getDigestSize() bytes from offset. The buffer is
        // not reset, so a second call returns the same data plus later updates.
        byte[] source = buffer.toByteArray();
        System.arraycopy(source, 0, out, offset, source.length);
        return source.length;
    }

    /**
     * Obtain the name
     */
    @Override
    public String getAlgorithmName() {
        return "Null";
    }

    /**
     * Reset
     */
    @Override
    public void reset() {
        buffer.reset();
    }

    /**
     * Update with a byte
     */
    @Override
    public void update(byte in) {
        buffer.write(in);
    }

    /**
     * Update with a data
     */
    @Override
    public void update(byte[] in, int offset, int length) {
        buffer.write(in, offset, length);
    }

}
