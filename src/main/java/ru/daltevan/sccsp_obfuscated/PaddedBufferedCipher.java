/*
 * Buffered block cipher that pads on encryption and strips padding on decryption. update passes
 * whole blocks to the cipher but holds the final 1 to blockSize bytes of input in buf, so doFinal
 * always has a last block to pad or unpad. init sets the direction, seeds the padding and keys the
 * cipher, and must come first.
 */
package ru.daltevan.sccsp_obfuscated;

import java.security.SecureRandom;

import ru.daltevan.crypto.CipherParameters;

public class PaddedBufferedCipher
        extends BufferedCipher
{
    BlockPadding padding;


    public PaddedBufferedCipher(BlockCipher cipher, BlockPadding padding)
    {
        this.cipher = cipher;
        this.padding = padding;
        // buf holds exactly one cipher block.
        buf = new byte[cipher.getBlockSize()];
        bufOff = 0;
    }


    /**
     * Rounds the pending total up to a block, adding a whole block when encrypting an exact
     * multiple. With 8-byte blocks, encrypting a total of 16 or 20 gives 24, while decrypting 16
     * gives 16.
     */
    @Override
    public int getUpdateOutputSize(int len)
    {
        int total  = len + bufOff;
        int leftOver = total % buf.length;

        if (leftOver == 0)
            if (!forEncryption)
                return total;

        return total - leftOver + buf.length;
    }


    @Override
    public int doFinal(byte[] out, int outOff)
            throws IllegalArgumentException, IllegalStateException, CipherOperationException
    {
        int blockSize = cipher.getBlockSize();
        int resultLen = 0;

        if (forEncryption)
        {
            // A full buffer is encrypted first and the padding then takes a block of its own,
            // which is why room for two blocks is checked.
            if (bufOff == blockSize)
            {
                if (outOff + 2 * blockSize > out.length)
                {
                    resetBuffer();

                    throw new IllegalArgumentException("output buffer too short");
                }

                resultLen = cipher.processBlock(buf, 0, out, outOff);

                bufOff = 0;
            }

            // Padding fills buf from bufOff to the end; a 3-byte remainder in an 8-byte block gets
            // 5 bytes.
            padding.padWithZeros(buf, bufOff);

            resultLen += cipher.processBlock(buf, 0, out, outOff + resultLen);

        }
        else
        {
            // Ciphertext must end on a block boundary, and update always leaves that last block in
            // buf.
            if (bufOff != blockSize)
            {
                resetBuffer();

                throw new IllegalArgumentException("last block incomplete in decryption");
            }

            resultLen = cipher.processBlock(buf, 0, buf, 0);

            bufOff = 0;

            try
            {
                // The count from unpaddedLength is subtracted from the block length: if it returns
                // 3 for an 8-byte block, 5 bytes are copied. Any failure, padding errors included,
                // clears the buffer before the exception is rethrown.
                resultLen -= padding.unpaddedLength(buf);

                System.arraycopy(buf, 0, out, outOff, resultLen);
            }
            catch (Throwable e)
            {
                resetBuffer();

                throw e;
            }
        }

        resetBuffer();

        return resultLen;
    }


    @Override
    public int update(byte[] in, int inOff, int len, byte[] out, int outOff)
            throws IllegalArgumentException, IllegalStateException
    {
        if (len < 0)
            throw new IllegalArgumentException("negate input length");

        final int blockSize = getBlockSize();
        // getOutputSize gives the number of bytes this call will emit, which is checked against
        // the capacity of out.
        final int length = getOutputSize(len);

        if (length > 0)
            if (outOff + length > out.length)
                throw new IllegalArgumentException("output buffer too short");

        int resultLen = 0;
        int gapLen = buf.length - bufOff;

        // With 8-byte blocks, bufOff 0 and len 20: buf is filled and encrypted, the loop handles 8
        // more bytes straight from in, the last 4 stay in buf, and 16 is returned. With len 16
        // only 8 are emitted, because the loop stops with exactly one block left.
        if (len > gapLen)
        {
            System.arraycopy(in, inOff, buf, bufOff, gapLen);

            resultLen += cipher.processBlock(buf, 0, out, outOff);

            bufOff = 0;
            len -= gapLen;
            inOff += gapLen;

            while (len > buf.length)
            {
                resultLen += cipher.processBlock(in, inOff, out, outOff + resultLen);

                len -= blockSize;
                inOff += blockSize;
            }
        }

        System.arraycopy(in, inOff, buf, bufOff, len);

        bufOff += len;

        return resultLen;
    }


    @Override
    public void init(boolean forEncryption, CipherParameters params)
            throws IllegalArgumentException
    {
        this.forEncryption = forEncryption;

        resetBuffer();

        BlockCipher dCipher = null;

        // The random source is peeled off for the padding; without one, the padding gets null.
        if (params instanceof ParametersWithRandom)
        {
            final ParametersWithRandom random = (ParametersWithRandom) params;

            padding.initRandom(random.getRandom());

            dCipher = cipher;

            params = random.getParameters();
        }
        else
        {
            padding.initRandom((SecureRandom) null);

            dCipher = cipher;
        }

        dCipher.init(forEncryption, params);
    }


    /**
     * Mirrors update's hold-back: a block-aligned total keeps a whole block back, so with 8-byte
     * blocks 16 pending bytes give 8 and 20 give 16.
     */
    @Override
    public int getOutputSize(int len)
    {
        final int total = len + bufOff;
        final int leftOver = total % buf.length;

        if (leftOver == 0)
            return total - buf.length;

        return total - leftOver;
    }
}
