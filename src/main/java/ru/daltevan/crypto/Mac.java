package ru.daltevan.crypto;

/**
 * The base interface for implementations of message authentication codes (MACs).
 */
public interface Mac {
    /**
     * Declared here so callers can copy a MAC's running state through the interface, for example
     * to finish one copy and keep updating another.
     */
    public Object clone() throws CloneNotSupportedException;

    /**
     * Compute the final stage of the MAC.
     * 
     * @param out
     *            output array to write the output bytes to.
     * @param outOff
     *            offset to start writing the bytes at.
     * 
     * @return the number of bytes written out.
     * 
     * @exception IllegalArgumentException
     *                if the passed output buffer is too small.
     * @exception IllegalStateException
     *                if MAC is not initialized yet.
     */
    public int doFinal(byte[] out, int outOff) throws IllegalArgumentException, IllegalStateException;

    /**
     * Return the name of the algorithm the MAC implements.
     * 
     * @return the algorithm name.
     */
    public String getAlgorithmName();

    /**
     * Return the output size of the MAC in bytes.
     * 
     * @return the size of the MAC in bytes.
     */
    public int getMacSize();

    /**
     * Initialise the MAC.
     * 
     * @param params
     *            the key or other data required by the MAC.
     * 
     * @exception IllegalArgumentException
     *            if the params argument is inappropriate.
     */
    public void init(CipherParameters params) throws IllegalArgumentException;

    /**
     * Reset the MAC. At the end of resetting the MAC should be in the
     * same state it was after the last init (if there was one).
     */
    public void reset();

    /**
     * Update the MAC with one byte.
     * 
     * @param in
     *            the input byte to be entered.
     * 
     * @return the number of bytes actually updated.
     * 
     * @exception IllegalStateException
     *                if MAC is not initialized yet.
     */
    public int update(byte in) throws IllegalStateException;

    /**
     * Update the MAC with a block of bytes.
     * 
     * @param in
     *            the byte array containing the data.
     * @param inOff
     *            the offset into the byte array where the data starts.
     * @param len
     *            the length of the input.
     * 
     * @return the number of bytes actually updated.
     * 
     * @exception IllegalArgumentException
     *                if the passed input buffer is not long enough.
     * @exception IllegalStateException
     *                if MAC is not initialized yet.
     */
    public int update(byte[] in, int inOff, int len) throws IllegalArgumentException, IllegalStateException;
}
