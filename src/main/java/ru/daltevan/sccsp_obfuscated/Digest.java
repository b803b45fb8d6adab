package ru.daltevan.sccsp_obfuscated;

/**
 * <code>Digest</code> interface
 */
public interface Digest {
    /**
     * Updating of the context byte-by-byte
     */
    void update(byte data);
    /**
     * Updating of the context with the byte block
     */
    void update(byte[] data, int offset, int length);
    /**
     * Computing of the message digest
     */
    int  doFinal(byte[] out, int offset);
    /**
     * Obtaining context digest size
     */
    int  getDigestSize();
    /**
     * Obtaining function name
     */
    String getAlgorithmName();
    /**
     * Reseting of the context
     */
    void reset();

    /**
     * Lets a caller copy a running context, e.g. to finish one copy while updating the other.
     */
    Object clone() throws CloneNotSupportedException;
}
