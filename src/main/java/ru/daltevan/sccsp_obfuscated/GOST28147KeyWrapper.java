/*
 * Wraps and unwraps a 32-byte content key under a KEK. init collects the KEK, UKM and S-box from a
 * parameter chain and may diversify the KEK; encrypt and decrypt then use them through fresh ECB
 * and MAC engines. init must run before either, since kek and ukm start out null. The subclasses
 * fix only the name, the S-box and the diversification flag.
 */
package ru.daltevan.sccsp_obfuscated;

import java.security.SecureRandom;
import java.util.Arrays;

import ru.daltevan.crypto.CipherParameters;
import ru.daltevan.crypto.internal.GostKey;
import ru.daltevan.crypto.params.KeyParameter;

/**
 * GOST 28147-89 key wrap (RFC 4357, 6.1 and 6.3): the 32-byte key is encrypted in ECB under the
 * KEK and followed by its 4-byte MAC, computed under the KEK with the 8-byte UKM as IV. With
 * diversification (CryptoPro) the KEK is first diversified with the UKM (RFC 4357, 6.5).
 */
public abstract class GOST28147KeyWrapper implements KeyWrapper
{
    private final String algorithmName;

    private final boolean diversify;

    private final String sboxName;

    private byte[] sbox;

    private byte[] kek;

    private byte[] ukm;


    protected GOST28147KeyWrapper(final String algorithmName, final String sboxName, final boolean diversify)
    {
        this.algorithmName = algorithmName;
        this.sboxName = sboxName;
        this.diversify = diversify;
    }


    @Override
    public void init(final boolean forEncryption, final CipherParameters params)
    {
        // Each init starts from the named S-box and clears kek and ukm, so nothing from an earlier
        // init carries over unless it is passed again.
        this.sbox = Gost28147EngineBase.lookupSbox(sboxName);
        this.kek = null;
        this.ukm = null;

        // As in BlockKeyWrapper: a ParametersWithData supplies the UKM, a ParametersWithIV the
        // S-box, and the KeyParameter (the KEK) ends the chain.
        for (CipherParameters p = params; p != null;)
            if (p instanceof ParametersWithData)
            {
                this.ukm = ((ParametersWithData) p).getData();
                p = ((ParametersWithData) p).getParameters();
            }
            else if (p instanceof ParametersWithIV)
            {
                this.sbox = ((ParametersWithIV) p).getIV();
                p = ((ParametersWithIV) p).getParameters();
            }
            else if (p instanceof KeyParameter)
            {
                this.kek = ((KeyParameter) p).getKey();
                p = null;
            }
            else
                throw new IllegalArgumentException("invalid parameter passed to init: " +
                    p.getClass().getName());

        if (this.kek == null)
            throw new IllegalArgumentException("no key parameter passed");

        // Only wrapping may make up a UKM, as 8 random bytes. Unwrapping without a UKM fails at
        // the next check.
        if (this.ukm == null && forEncryption)
        {
            this.ukm = new byte[8];
            new SecureRandom().nextBytes(this.ukm);
        }
        if (this.ukm == null || this.ukm.length < 8)
            throw new IllegalArgumentException("UKM must be 8 bytes long");

        // The UKM serves as the 8-byte uka and the KEK as the 32-byte key of diversifyKey; a KEK
        // shorter than 32 bytes is rejected there.
        if (this.diversify)
            this.kek = Gost28147EngineBase.diversifyKey(this.ukm, this.kek, this.sbox);
    }


    private byte[] mac(final byte[] cek)
    {
        final Gost28147Engine mac = new Gost28147Engine();

        // The MAC engine is keyed with the KEK and takes the UKM as its IV, so wrapping and
        // unwrapping need the same UKM.
        mac.setup(true, new GostKey(kek), ukm, sbox);
        mac.processBlocks(cek, 0, null, 0, cek.length);
        return mac.doFinal();
    }


    private byte[] ecb(final boolean forEncryption, final byte[] in, final int inOff)
    {
        final Gost28147EcbEngine ecb = new Gost28147EcbEngine();
        final byte[] out = new byte[32];

        ecb.init(forEncryption, new GostKey(kek), sbox);
        ecb.processBlocks(in, inOff, out, 0, 32);
        // Clears the temporary engine's key, S-box and IV once the 32 bytes are done.
        ecb.clearState();
        return out;
    }


    @Override
    public byte[] encrypt(final byte[] in, final int inOff, final int len)
    {
        if (in == null)
            throw new IllegalArgumentException("null wrapped key passed");
        if (len != 32)
            throw new IllegalArgumentException("invalid wrapped key length: " + len);

        // Output is 36 bytes: the 32 ECB-encrypted bytes, then 4 MAC bytes computed over the plain
        // key, not over the cipher text.
        final byte[] out = Arrays.copyOf(ecb(true, in, inOff), 36);

        System.arraycopy(mac(Arrays.copyOfRange(in, inOff, inOff + 32)), 0, out, 32, 4);
        return out;
    }


    @Override
    public byte[] decrypt(final byte[] in, final int inOff, final int len)
        throws CipherOperationException
    {
        if (in == null)
            throw new IllegalArgumentException("null wrapped key passed");
        if (len != 36)
            throw new IllegalArgumentException("invalid wrapped key length: " + len);

        final byte[] cek = ecb(false, in, inOff);

        // The MAC is recomputed over the decrypted key and compared with bytes 32..35 of the
        // input.
        if (!Arrays.equals(mac(cek), Arrays.copyOfRange(in, inOff + 32, inOff + 36)))
        {
            // The decrypted key is zeroed before the exception, so a key that failed the check is
            // not left in memory.
            Arrays.fill(cek, (byte) 0);
            throw new CipherOperationException("invalid wrapped key MAC");
        }
        return cek;
    }


    @Override
    public String getAlgorithmName()
    {
        return this.algorithmName;
    }


    public static class CryptoProKeyWrapper extends GOST28147KeyWrapper
    {
        public CryptoProKeyWrapper()
        {
            super("GOST28147WRAP-CP", "E-A", true);
        }
    }


    public static class NoneKeyWrapper extends GOST28147KeyWrapper
    {
        public NoneKeyWrapper()
        {
            super("GOST28147WRAP-CP-NONE", "E-A", false);
        }
    }
}
