/*
 * Wraps and unwraps 32-byte Magma or Kuznyechik keys through KeyWrapEngine. init reads an optional
 * IV and a key of at least 64 bytes from a parameter chain. It splits that key into a MAC key and
 * a key-encryption key, and hands both with the IV to a fresh KeyWrapEngine. encrypt and decrypt
 * then delegate to that engine, so init must come before either of them. The two nested subclasses
 * fix the algorithm name and the block size.
 */
package ru.daltevan.sccsp_obfuscated;

import java.security.SecureRandom;

import ru.daltevan.crypto.CipherParameters;
import ru.daltevan.crypto.SymmetricKey;
import ru.daltevan.crypto.internal.KuznyechikKey;
import ru.daltevan.crypto.internal.MagmaKey;
import ru.daltevan.crypto.internal.RawKey;
import ru.daltevan.crypto.params.KeyParameter;

public abstract class BlockKeyWrapper implements KeyWrapper
{
    private final String algorithmName;

    private final int blockSize;

    private boolean forEncryption;

    private KeyWrapEngine cipher;

    private KeyParameter parameters;

    private byte[] iv;


    protected BlockKeyWrapper(final String algorithmName, final int blockSize)
    {
        this.algorithmName = algorithmName;
        this.blockSize = blockSize;
    }


    @Override
    public void init(final boolean forEncryption, final CipherParameters params)
    {
        this.forEncryption = forEncryption;

        this.iv = null;

        cipher = KeyWrapEngine.forAlgorithm(algorithmName);

        // Walks a chain of wrappers: each ParametersWithData sets the IV (a later one overwrites
        // an earlier one) and yields its inner parameters. A KeyParameter ends the walk, and any
        // other type is rejected.
        for (CipherParameters p = params; p != null;)
            if (p instanceof ParametersWithData)
            {
                final ParametersWithData pd = (ParametersWithData) p;

                this.iv = pd.getData();

                p = pd.getParameters();
            }
            else if (p instanceof KeyParameter)
            {
                this.parameters = (KeyParameter) p;

                p = null;
            }
            else
                throw new IllegalArgumentException("invalid parameter passed to init: " +
                    p.getClass().getName());

        if (this.parameters == null)
            throw new IllegalArgumentException("no key parameter passed");

        final byte[] k = this.parameters.getKey();

        SymmetricKey masterKey;
        SymmetricKey kek;

        if (k.length < 64)
            throw new IllegalArgumentException("key is too short: " + k.length);

        // the MAC key comes first, the key encryption key starts at offset 32
        if (algorithmName.startsWith("Magma"))
        {
            masterKey = new MagmaKey(k);
            kek = new MagmaKey(k, 32);
        }
        else if (algorithmName.startsWith("Kuznyechik"))
        {
            masterKey = new KuznyechikKey(k);
            kek = new KuznyechikKey(k, 32);
        }
        else
            throw new IllegalArgumentException("unknown algorithm: " + algorithmName);

        // When wrapping without a supplied IV, a random IV of half a block is drawn: 4 bytes for
        // Magma's 8-byte block, 8 for Kuznyechik's 16. A supplied IV of at least half a block
        // passes here, but CtrModeCipher.init later accepts only exactly half. When unwrapping,
        // the IV is neither generated nor checked, so it must arrive through ParametersWithData;
        // KeyWrapEngine.init clones it and throws NullPointerException on null.
        if (this.forEncryption)
        {
            if (this.iv == null)
            {
                this.iv = new byte[this.blockSize / 2];

                new SecureRandom().nextBytes(this.iv);
            }
            else if (this.iv.length < this.blockSize / 2)
                throw new IllegalArgumentException("IV is too short: " + this.iv.length);
        }

        cipher.init(masterKey, kek, iv);
    }


    @Override
    public byte[] encrypt(final byte[] in, final int inOff, final int len)
    {
        if (in == null)
            throw new IllegalArgumentException("null wrapped key passed");

        // Only exactly 32 bytes are wrapped; the key object is built from in starting at inOff.
        if (len != 32)
            throw new IllegalArgumentException("invalid wrapped key length: " + len);

        SymmetricKey key;

        if (algorithmName.startsWith("Magma"))
            key = new MagmaKey(in, inOff);
        else if (algorithmName.startsWith("Kuznyechik"))
            key = new KuznyechikKey(in, inOff);
        else
            throw new IllegalArgumentException("unknown algorithm: " + algorithmName);

        // The result is the CTR-encrypted key followed by its CTR-encrypted MAC block.
        return cipher.wrapKey(key);
    }


    @Override
    public byte[] decrypt(final byte[] in, final int inOff, final int len)
        throws CipherOperationException
    {
        // unwrapKey reads every byte from inOff to the end of in as key plus MAC, and throws
        // IllegalArgumentException when the MAC does not match.
        final SymmetricKey key = cipher.unwrapKey(in, inOff);

        // KeyWrapEngine.unwrapKey as shown returns a RawKey, so the RawKey branch supplies the
        // bytes; the earlier branches cover the algorithm-specific key types.
        if (key instanceof MagmaKey)
            return ((MagmaKey) key).getKey();

        if (key instanceof KuznyechikKey)
            return ((KuznyechikKey) key).getKey();

        if (key instanceof RawKey)
            return ((RawKey) key).getKey();

        throw new IllegalStateException("unknown key class: " + key.getClass().getName());
    }


    @Override
    public String getAlgorithmName()
    {
        // Appends a fixed suffix, giving for example MagmaWRAP-KExp15.
        return this.algorithmName + "WRAP-KExp15";
    }

    /**
     * Magma variant with an 8-byte block, hence a 4-byte IV.
     */
    public static class MagmaKeyWrapper extends BlockKeyWrapper
    {
        public MagmaKeyWrapper()
        {
            super("Magma", 8);
        }
    }


    /**
     * Kuznyechik variant with a 16-byte block, hence an 8-byte IV.
     */
    public static class KuznyechikKeyWrapper extends BlockKeyWrapper
    {
        public KuznyechikKeyWrapper()
        {
            super("Kuznyechik", 16);
        }
    }
}
