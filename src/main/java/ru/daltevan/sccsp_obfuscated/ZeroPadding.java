package ru.daltevan.sccsp_obfuscated;

import java.security.SecureRandom;

public class ZeroPadding
    implements BlockPadding
{
    /**
     * Initialise the padder.
     *
     * @param random a SecureRandom if available.
     */
    @Override
    public void initRandom(SecureRandom random)
        throws IllegalArgumentException
    {
        // nothing to do.
    }

    /**
     * return the number of pad bytes present in the block.
     */
    @Override
    public int unpaddedLength(byte[] block)
        throws CipherOperationException
    {
        int count = block.length;

        // Counts trailing zero bytes. Data that itself ends in zero bytes has those counted as
        // padding, and an all-zero block reports its full length.
        while (count > 0 && block[count - 1] == 0)
        {
            count--;
        }

        return block.length - count;
    }

    /**
     * add the pad bytes to the passed in block, returning the
     * number of bytes added.
     */
    @Override
    public int padWithZeros(byte[] data,
                          int offset)
    {
        // Returns the number of bytes written. For example, length 16 and offset 11 give 5, and an
        // offset equal to the length gives 0.
        int code = data.length - offset;

        while (offset < data.length)
        {
            data[offset] = 0;

            offset++;
        }

        return code;
    }
}
