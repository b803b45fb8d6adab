package ru.daltevan.sccsp_obfuscated;

import ru.daltevan.crypto.CipherParameters;
import ru.daltevan.crypto.internal.GostKey;
import ru.daltevan.crypto.params.KeyParameter;

/**
 * GOST 28147 cipher in CBC mode on 8-byte blocks. The S-box name is fixed at construction, and the
 * key, IV and other data arrive through init.
 */
public class Gost28147CbcEngine extends Gost28147CbcBase
    implements BlockCipher
{
    /**
     * Standard constructor.
     *
     * @param paramSetName	name of the s-blocks table to use
     */
    public Gost28147CbcEngine(String paramSetName)
    {
        setSboxByName(paramSetName);
    }

    /**
     * initialise the underlying cipher.
     */
    @Override
    public void init(
            boolean				forEncryption,
            CipherParameters	params)
            throws IllegalArgumentException
    {
        // The direction is stored before any parameter is examined, so it stays set even if init
        // later throws.
        this.forEncryption = forEncryption;

        // Parameters arrive as nested wrappers, and each pass peels one layer and applies it. A
        // KeyParameter ends the walk. If the chain reaches null before a key, init returns without
        // setting a key.
        while (params != null)
        {
            if (params instanceof ParametersWithData)
            {
                ParametersWithData paramsWithSBox = (ParametersWithData)params;

                setParameter(paramsWithSBox.getData());

                params = paramsWithSBox.getParameters();
            }
            else if (params instanceof ParametersWithIV)
            {
                ParametersWithIV paramsWithIV = (ParametersWithIV)params;

                setIv(paramsWithIV.getIV());

                params = paramsWithIV.getParameters();
            }
            else if (params instanceof EncryptionParameters)
            {
                EncryptionParameters paramsWithUkm = (EncryptionParameters)params;

                setParameter(paramsWithUkm.getUkm());

                params = paramsWithUkm.getParameters();
            }
            else if (params instanceof KeyParameter)
            {
                KeyParameter keyParameter = (KeyParameter)params;

                setParameter(new GostKey(keyParameter.getKey()));

                params = null;
            }
            else
            {
                // Any other type anywhere in the chain rejects init. Layers met before it have
                // already been applied.
                throw new IllegalArgumentException("invalid parameter passed to GOST28147 init: " + params.getClass().getName());
            }
        }
    }

    /**
     * return the algorithm name and mode.
     *
     * @return the name of the algorithm we use.
     */
    @Override
    public String getAlgorithmName()
    {
        return "GOST28147/CBC";
    }

    /**
     * return the block size for this cipher (in bytes).
     *
     * @return the size of a block this cipher processes.
     */
    @Override
    public int getBlockSize()
    {
        return 8;
    }

    /**
     * process one block of input from the array in and write it to
     * the out array.
     *
     * @param in the array containing the input data.
     * @param inOff offset into the in array the data starts at.
     * @param out the array the output data will be copied into.
     * @param outOff the offset into the out array the output will start at.
     * @return the number of bytes processed from the input.
     */
    @Override
    public int processBlock(
            byte[]	in,
            int		inOff,
            byte[]	out,
            int		outOff)
            throws IllegalArgumentException, IllegalStateException
    {
        // Always exactly one 8-byte block, so both in and out need 8 bytes from their offsets.
        processBlocks(in, inOff, out, outOff, 8);

        return 8;
    }

    /**
     * process a multiple of blocks of input bytes from the array src and write it
     * to the out array.
     *
     * @param src the array containing the input data.
     * @param srcoff offset into the src array the data starts at.
     * @param out the array the output data will be copied into.
     * @param outOff the offset into the out array the output will start at.
     * @param bits the number of 8-byte blocks to process
     * @return the number of bytes processed from the input.
     */
    @Override
    public int processBytes(
            byte[]	src,
            int		srcoff,
            byte[]	out,
            int		outOff,
            int		bits)
            throws IllegalArgumentException, IllegalStateException
    {
        // The count is in 8-byte blocks, not bits: bits = 3 processes 24 bytes. Counts above
        // 268435455 overflow the int byte count.
        processBlocks(src, srcoff, out, outOff, bits * 8);

        return bits * 8;
    }
}
