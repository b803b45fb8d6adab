/*
 * Wraps a key as CTR-encrypted key bytes followed by a CTR-encrypted MAC of the IV plus the key,
 * and unwraps by reversing those steps. A CtrModeCipher keyed with the key-encryption key produces
 * the ciphertext, and a separate GostCfbCipher keyed with the MAC key computes the tag. init must
 * run first. wrapKey and unwrapKey do not rewind the counter, so a second call continues the
 * keystream from the first until init restarts it from the IV.
 */
package ru.daltevan.sccsp_obfuscated;

import java.util.Arrays;
import java.util.Objects;

import ru.daltevan.crypto.SymmetricKey;
import ru.daltevan.crypto.internal.RawKey;
import ru.daltevan.util.Util;

public class KeyWrapEngine
{
    private final CtrModeBase cipher;

    private final GostCfbCipher mac;

    private final String algorithmName;

    private byte[] iv;


    public KeyWrapEngine(final String algorithmName)
    {
        this.algorithmName = algorithmName;

        final BlockCipherEngine engine = CipherFactory.createCipher(algorithmName);

        // The CTR width equals the full block, so every keystream byte is used.
        this.cipher = new CtrModeBase.CtrModeCipher(engine, engine.getBlockSize() * 8);

        this.mac = new GostCfbCipher(CipherFactory.createCipher(algorithmName),
                engine.getBlockSize() * 8);
    }


    public static KeyWrapEngine forAlgorithm(final String algorithm)
    {
        if (algorithm == null)
            throw new NullPointerException();

        if (algorithm.equalsIgnoreCase("Magma"))
            return new KeyWrapEngine(algorithm);
        if (algorithm.equalsIgnoreCase("Kuznyechik"))
            return new KeyWrapEngine(algorithm);

        throw new IllegalArgumentException("unknown algorithm: " + algorithm);
    }


    public void init(final SymmetricKey masterKey, final SymmetricKey kek, final byte[] iv)
    {
        this.mac.init(masterKey);

        this.cipher.init(kek, iv, true);

        this.iv = iv.clone();
    }


    public SymmetricKey unwrapKey(final byte[] in, final int inOff)
    {
        Objects.requireNonNull(in, "null parameter passed");

        if (in.length - inOff < this.mac.getBlockBytes())
            throw new IllegalArgumentException("invalid wrapped key length: " +
                    (in.length - inOff));

        // Everything after inOff except the last MAC block is key: with 48 bytes and a 16-byte MAC
        // block, k gets 32.
        final byte[] k = new byte[in.length - inOff - this.mac.getBlockBytes()];
        final byte[] m = new byte[this.mac.getBlockBytes()];

        // The key is decrypted before the MAC because wrapKey encrypted them in that order from
        // one continuous keystream.
        this.cipher.processBytes(in, inOff, k, 0, k.length);
        this.cipher.processBytes(in, inOff + k.length, m, 0, m.length);

        final byte[] m1 = new byte[this.mac.getBlockBytes()];

        // The tag is recomputed over the IV and then the key, the same order wrapKey uses.
        this.mac.processBytes(this.iv, 0, this.iv.length);
        this.mac.processBytes(k, 0, k.length);

        this.mac.processBlock(m1, 0);

        if (!Arrays.equals(m, m1))
            throw new IllegalArgumentException("invalid wrapped key MAC");

        final SymmetricKey key = new RawKey(k);

        Arrays.fill(k, (byte) 0);

        return key;
    }


    public byte[] wrapKey(final SymmetricKey key)
    {
        Objects.requireNonNull(key, "null parameter passed");

        final byte[] k = key.getKey();

        try
        {
            // Keys must fill whole cipher blocks, for example 32 bytes with 8- or 16-byte blocks.
            if (k.length % this.cipher.getUnderlyingCipher().getBlockLength() != 0)
                throw new IllegalArgumentException("invalid key length: " + k.length);

            final byte[] out = new byte[k.length + this.mac.getBlockBytes()];

            this.mac.processBytes(this.iv, 0, this.iv.length);
            this.mac.processBytes(k, 0, k.length);

            // The MAC is written right after the key bytes, then both parts are encrypted in place
            // with consecutive keystream.
            this.mac.processBlock(out, k.length);

            this.cipher.processBytes(k, 0, out, 0, k.length);

            this.cipher.processBytes(out, k.length, out, k.length, this.mac.getBlockBytes());

            return out;
        }
        finally
        {
            Util.destroy(k);
        }
    }
}
