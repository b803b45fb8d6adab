/*
 * Counter-mode stream cipher over a BlockCipherEngine: the engine encrypts a counter block seeded
 * from the IV, and bytes of the result are XORed with the data. The abstract base holds the
 * keystream state and a mesh hook, while the nested CtrModeCipher does the work. init must run
 * before processBytes, because it allocates the counter and keystream and sets the start position.
 * Each processBytes call continues the keystream where the previous call stopped, so consecutive
 * calls act as one stream.
 */
package ru.daltevan.sccsp_obfuscated;

import java.util.Arrays;

import ru.daltevan.crypto.SymmetricKey;

/**
 * CTR keystream state shared by subclasses. blockSize is the engine's getBlockSize(), in bytes.
 */
public abstract class CtrModeBase
{
    protected BlockCipherEngine cipher;

    protected byte[] keyStream;

    protected int blockSize;

    protected int keyStreamPos;

    protected boolean forEncryption;

    protected byte[] iv;


    /**
     * Private, so only classes nested here can extend it.
     */
    private CtrModeBase(final BlockCipherEngine cipher)
    {
        this.cipher = cipher;
        this.blockSize = cipher.getBlockSize();
    }


    public abstract int processBytes(final byte[] in, final int inOff, final byte[] out,
                                     final int outOff, int len);


    public BlockCipherEngine getUnderlyingCipher()
    {
        return this.cipher;
    }


    public abstract void init(SymmetricKey key, byte[] iv, boolean encrypt);


    /**
     * Hands the mesh object to the engine; processBytes later reads the engine's mesh object back
     * through getKeyInfo.
     */
    public void setMeshing(final CipherEngine meshCipher)
    {
        this.cipher.setKeyParameters(meshCipher);
    }


    /**
     * Zeroes the keystream bytes when the object is collected.
     */
    @Override
    protected void finalize()
            throws Throwable
    {
        if (this.keyStream != null)
            Arrays.fill(this.keyStream, (byte) 0);

        super.finalize();
    }


    public static class CtrModeCipher
            extends CtrModeBase
    {
        private byte[] counter;

        /**
         * Number of leading bytes of each encrypted counter block that are used before a new block
         * is generated.
         */
        private int ctrBlockSize;


        public CtrModeCipher(final BlockCipherEngine cipher)
        {
            super(cipher);

            this.ctrBlockSize = this.blockSize;
        }


        public CtrModeCipher(final BlockCipherEngine cipher,
                             final int ctrBlockSizeInBits)
        {
            super(cipher);

            // The bit count is divided by 8: for example 64 with Kuznyechik's 16-byte block uses 8
            // bytes per block, while 136 gives 17 and is refused.
            if (ctrBlockSizeInBits == 0 || ctrBlockSizeInBits / 8 > this.blockSize)
                throw new IllegalArgumentException("invalid parameter s: " + ctrBlockSizeInBits);

            this.ctrBlockSize = ctrBlockSizeInBits / 8;
        }


        @Override
        public int processBytes(final byte[] in, int inOff, byte[] out,
                                int outOff, int len)
        {
            if (in == null)
                throw new NullPointerException();

            // With no output array, the result overwrites in.
            if (out == null)
                out = in;

            int total = 0;

            final CipherEngine meshCipher = this.cipher.getKeyInfo();

            while (len > 0)
            {
                // re-key once the current section is exhausted
                if (meshCipher != null && meshCipher.getBlockSize() == meshCipher.getRounds())
                {
                    // The mesh object's getBlockSize serves as a byte count, raised by one after
                    // every output byte. Once it equals getRounds, the engine's finish and the
                    // mesh's reset run before the next byte.
                    this.cipher.finish();

                    meshCipher.reset();
                }

                // A keystream position of 0 means the current block is spent or none exists yet,
                // so the counter is encrypted into keyStream and then advanced.
                if (this.keyStreamPos == 0)
                {
                    this.cipher.transform(this.counter, 0, this.keyStream, 0);

                    incrementCounter();

                    this.keyStreamPos = 0;
                }

                out[outOff++] = (byte) (in[inOff++] ^ this.keyStream[this.keyStreamPos++]);

                len--;

                total++;

                if (meshCipher != null)
                    meshCipher.setKeySize(meshCipher.getBlockSize() + 1);

                // Wrapping at ctrBlockSize rather than blockSize discards the rest of each
                // keystream block; with ctrBlockSize 8 and blockSize 16, bytes 8 to 15 are never
                // used.
                if (this.keyStreamPos >= this.ctrBlockSize)
                    this.keyStreamPos = 0;
            }

            return total;
        }


        @Override
        public void init(final SymmetricKey key, final byte[] iv, final boolean forEncryption)
        {
            // Counter mode applies the same keystream in both directions, so the engine is always
            // keyed for encryption and forEncryption leaves processBytes unchanged.
            this.cipher.init(key, true);
            this.forEncryption = forEncryption;

            if (iv == null)
                throw new NullPointerException();

            // The IV fills the first half of the counter and the rest starts at zero; for Magma's
            // 8-byte block, a 4-byte IV is followed by four zero bytes.
            if (iv.length != this.blockSize / 2)
                throw new IllegalArgumentException("invalid IV length: " + iv.length);

            this.counter = new byte[this.blockSize];
            this.keyStream = new byte[this.blockSize];
            this.keyStreamPos = 0;

            this.iv = iv.clone();

            System.arraycopy(iv, 0, this.counter, 0, iv.length);
        }


        /**
         * Adds one to the counter read as a big-endian number, carrying leftward: a block ending
         * in ..00 FF becomes ..01 00.
         */
        protected void incrementCounter()
        {
            int i = this.counter.length - 1;

            while (true)
                if (++this.counter[i] == 0)
                    i--;
                else
                    break;
        }


        @Override
        protected void finalize()
                throws Throwable
        {
            // Zeroes the counter before the base class clears the keystream.
            if (this.counter != null)
                Arrays.fill(this.counter, (byte) 0);

            super.finalize();
        }
    }
}
