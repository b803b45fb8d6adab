package ru.daltevan.sccsp_obfuscated;

import ru.daltevan.crypto.CipherParameters;

/**
 * A block cipher fed with data of any length: input is gathered in buf until a block is full.
 */
public abstract class BufferedCipher
{
    protected byte[] buf;
    protected int bufOff;
    protected boolean forEncryption;
    protected BlockCipher cipher;

    public abstract void init(boolean forEncryption, CipherParameters params)
            throws IllegalArgumentException;

    public abstract int getUpdateOutputSize(int len);

    public abstract int getOutputSize(int len);

    public abstract int update(byte[] in, int inOff, int len, byte[] out, int outOff)
            throws IllegalArgumentException, IllegalStateException;

    public abstract int doFinal(byte[] out, int outOff)
            throws IllegalArgumentException, IllegalStateException, CipherOperationException;

    public int getBlockSize()
    {
        return cipher.getBlockSize();
    }

    /**
     * Clears the buffered bytes.
     */
    protected void resetBuffer()
    {
        for (int i = 0; i < buf.length; i++)
        {
            buf[i] = 0;
        }

        bufOff = 0;
    }
}
