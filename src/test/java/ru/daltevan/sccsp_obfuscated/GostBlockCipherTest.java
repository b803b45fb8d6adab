/*
 * Checks the GOST block ciphers against published vectors. Single blocks go through a
 * BlockCipherEngine from CipherFactory, and CTR-ACPKM goes through ModeCipher engines. The run
 * helper wraps key, IV and section size in nested parameters and feeds the data in two uneven
 * calls, so partial blocks are exercised.
 */
package ru.daltevan.sccsp_obfuscated;

import static org.junit.Assert.assertArrayEquals;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

import ru.daltevan.crypto.CipherParameters;
import ru.daltevan.crypto.internal.KuznyechikKey;
import ru.daltevan.crypto.internal.MagmaKey;
import ru.daltevan.crypto.params.KeyParameter;

/**
 * Kuznyechik (RFC 7801, 5.5) and Magma (RFC 8891, A.3) block examples, and CTR-ACPKM
 * (RFC 8645, A.1 and A.2: sections of 32 and 16 bytes, so the key changes several times).
 */
public class GostBlockCipherTest
{
    /**
     * One 32-byte key serves the Kuznyechik block test and every CTR-ACPKM run, the Magma one
     * included.
     */
    private static final byte[] K_KEY = Hex.decode("8899aabbccddeeff0011223344556677fedcba98765432100123456789abcdef");

    @Test
    public void kuznyechikBlock()
    {
        BlockCipherEngine k = CipherFactory.createCipher("Kuznyechik");
        k.init(new KuznyechikKey(K_KEY), true);
        byte[] out = new byte[16];
        k.transform(Hex.decode("1122334455667700ffeeddccbbaa9988"), 0, out, 0);
        assertArrayEquals(Hex.decode("7f679d90bebc24305a468d42b9d4edcd"), out);
        // Re-initialising the same engine with false switches it to decryption; the transform then
        // works in place, with out as both input and output.
        k.init(new KuznyechikKey(K_KEY), false);
        k.transform(out, 0, out, 0);
        assertArrayEquals(Hex.decode("1122334455667700ffeeddccbbaa9988"), out);
    }

    @Test
    public void magmaBlock()
    {
        BlockCipherEngine m = CipherFactory.createCipher("Magma");
        m.init(new MagmaKey(Hex.decode("ffeeddccbbaa99887766554433221100f0f1f2f3f4f5f6f7f8f9fafbfcfdfeff")), true);
        byte[] out = new byte[8];
        m.transform(Hex.decode("fedcba9876543210"), 0, out, 0);
        assertArrayEquals(Hex.decode("4ee901e5c2d8ca3d"), out);
    }

    /**
     * The 21-byte first call stops 5 bytes into a block: the second 16-byte Kuznyechik block, or
     * the third 8-byte Magma block. The engine must therefore carry a partly used keystream block
     * into the second call.
     */
    private static byte[] run(ModeCipher c, boolean enc, byte[] iv, int sectionBits, byte[] in)
    {
        CipherParameters p = new SectionSizeParameters(new ParametersWithData(new KeyParameter(K_KEY), iv), sectionBits);
        c.init(enc, p);
        byte[] out = new byte[in.length];
        // two calls, the first ending inside a block
        c.processBlock(in, 0, 21, out, 0);
        c.processBlock(in, 21, in.length - 21, out, 21);
        return out;
    }

    @Test
    public void kuznyechikCtrAcpkm()
    {
        byte[] p = Hex.decode("1122334455667700ffeeddccbbaa998800112233445566778899aabbcceeff0a"
            + "112233445566778899aabbcceeff0a002233445566778899aabbcceeff0a0011"
            + "33445566778899aabbcceeff0a001122445566778899aabbcceeff0a00112233"
            + "5566778899aabbcceeff0a0011223344");
        // The 8-byte IV is half of Kuznyechik's 16-byte block. The 256-bit sections are 32 bytes
        // long, so the 112 input bytes cross three section boundaries.
        byte[] c = run(new KuznyechikCtrEngine(), true, Hex.decode("1234567890abcef0"), 256, p);
        assertArrayEquals(Hex.decode("f195d8bec10ed1dbd57b5fa240bda1b885eee733f6a13e5df33ce4b33c45dee4"
            + "4bceeb8f646f4c55001706275e85e800587c4df568d094393e4834afd0805046"
            + "cf30f57686aeece11cfc6c316b8a896edffd07ec813636460c4f3b743423163e"
            + "6409a9c282fac8d469d221e7fbd6de5d"), c);
        // A fresh engine decrypts, because CTR applies the same keystream both ways and the
        // counter has to restart from the IV.
        assertArrayEquals(p, run(new KuznyechikCtrEngine(), false, Hex.decode("1234567890abcef0"), 256, c));
    }

    @Test
    public void magmaCtrAcpkm()
    {
        byte[] p = Hex.decode("1122334455667700ffeeddccbbaa998800112233445566778899aabbcceeff0a1122334455667788");
        // The 4-byte IV is half of Magma's 8-byte block. Sections of 128 bits (16 bytes) over 40
        // input bytes give two key changes.
        byte[] c = run(new MagmaCtrCipher(), true, Hex.decode("12345678"), 128, p);
        assertArrayEquals(Hex.decode("2ab81deeeb1e4cab68e104c4bd6b94eac72c67af6c2e5b6b0eafb61770f1b32ea1ae71149eed1382"), c);
        assertArrayEquals(p, run(new MagmaCtrCipher(), false, Hex.decode("12345678"), 128, c));
    }
}
