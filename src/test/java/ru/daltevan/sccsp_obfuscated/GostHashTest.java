/*
 * Checks Streebog-256 and Streebog-512, and the HMAC built on them, against published vectors. The
 * hash and hmac helpers drive the Digest and GostHMac interfaces through update and then doFinal.
 * Two further tests reuse one object after doFinal to show that it resets. One of them also
 * compares split input and the GostDigest interface with the one-shot result.
 */
package ru.daltevan.sccsp_obfuscated;

import static org.junit.Assert.assertArrayEquals;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

import ru.daltevan.crypto.params.KeyParameter;

/**
 * GOST R 34.11-2012 (RFC 6986, section 10 examples M1 and M2) and HMAC_GOSTR3411_2012
 * (RFC 7836, 4.1.1 and 4.1.2). Byte order is that of the byte stream (the RFCs print numbers).
 */
public class GostHashTest
{
    private static final byte[] M1 = Hex.decode(
        "303132333435363738393031323334353637383930313233343536373839303132333435363738393031323334353637383930313233343536373839303132");
    private static final byte[] M2 = Hex.decode(
        "d1e520e2e5f2f0e82c20d1f2f0e8e1eee6e820e2edf3f6e82c20e2e5fef2fa20f120eceef0ff20f1f2f0e5ebe0ece820ede020f5f0e0e1f0fbff20efebfaeafb20c8e3eef0e5e2fb");

    /**
     * The output is sized from getDigestSize, so one helper serves both the 32-byte and the
     * 64-byte variants. The caller's digest object is reused afterwards only by the streaming
     * test.
     */
    private static byte[] hash(Digest d, byte[] m)
    {
        d.update(m, 0, m.length);
        byte[] out = new byte[d.getDigestSize()];
        d.doFinal(out, 0);
        return out;
    }

    @Test
    public void streebog256And512()
    {
        assertArrayEquals(Hex.decode("9d151eefd8590b89daa6ba6cb74af9275dd051026bb149a452fd84e5e57b5500"),
            hash(new Gost3411_2012Digest.Digest256(), M1));
        assertArrayEquals(Hex.decode("9dd2fe4e90409e5da87f53976d7405b0c0cac628fc669a741d50063c557e8f50"),
            hash(new Gost3411_2012Digest.Digest256(), M2));
        assertArrayEquals(Hex.decode(
            "1b54d01a4af5b9d5cc3d86d68d285462b19abc2475222f35c085122be4ba1ffa00ad30f8767b3a82384c6574f024c311e2a481332b08ef7f41797891c1646f48"),
            hash(new Gost3411_2012Digest.Digest512(), M1));
        assertArrayEquals(Hex.decode(
            "1e88e62226bfca6f9994f1f2d51569e0daf8475a3b0fe61a5300eee46d961376035fe83549ada2b8620fcd7c496ce5b33f0cb9dddc2b6460143b03dabac9fb28"),
            hash(new Gost3411_2012Digest.Digest512(), M2));
    }

    /** Split updates, a full 64-byte block and the reset after doFinal give the one-shot result. */
    @Test
    public void streebogStreamingMatchesOneShot()
    {
        // Bytes 0 to 149: two full 64-byte blocks plus a 22-byte remainder.
        byte[] m = new byte[150];
        for (int i = 0; i < m.length; i++)
            m[i] = (byte) i;
        Digest d = new Gost3411_2012Digest.Digest256();
        // d is reused for the split run below, which can only match if doFinal inside hash has
        // reset it.
        byte[] whole = hash(d, m);
        // 64 + 1 + 85 = 150 bytes: a whole block through the array update, then the single-byte
        // update, then the rest.
        d.update(m, 0, 64);
        d.update(m[64]);
        d.update(m, 65, 85);
        byte[] parts = new byte[32];
        d.doFinal(parts, 0);
        assertArrayEquals(whole, parts);
        // The same hash through GostDigest, looked up by name; init comes before update.
        GostDigest g = GostDigest.create("GOSTR3411-2012-256");
        g.init();
        g.update(m);
        assertArrayEquals(whole, g.digest());
    }

    @Test
    public void hmacGost2012()
    {
        byte[] key = Hex.decode("000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f");
        byte[] data = Hex.decode("0126bdb87800af214341456563780100");
        assertArrayEquals(Hex.decode("a1aa5f7de402d7b3d323f2991c8d4534013137010a83754fd0af6d7cd4922ed9"),
            hmac(new Gost3411_2012Digest.Digest256(), key, data));
        assertArrayEquals(Hex.decode(
            "a59bab22ecae19c65fbde6e5f4e9f5d8549d31f037f9df9b905500e171923a773d5f1530f2ed7e964cb2eedc29e9ad2f3afe93b2814f79f5000ffc0366c251e6"),
            hmac(new Gost3411_2012Digest.Digest512(), key, data));
    }

    /** doFinal leaves the MAC ready for the next message under the same key. */
    @Test
    public void hmacGost2012Twice()
    {
        byte[] key = Hex.decode("000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f");
        byte[] data = Hex.decode("0126bdb87800af214341456563780100");
        GostHMac mac = new GostHMac(new Gost3411_2012Digest.Digest256());
        mac.init(new KeyParameter(key));
        byte[] out = new byte[mac.getMacSize()];
        mac.update(data, 0, data.length);
        mac.doFinal(out, 0);
        // A second message under the key set once by init. Its tag overwrites out and must equal
        // the vector for a single message.
        mac.update(data, 0, data.length);
        mac.doFinal(out, 0);
        assertArrayEquals(Hex.decode("a1aa5f7de402d7b3d323f2991c8d4534013137010a83754fd0af6d7cd4922ed9"), out);
    }

    private static byte[] hmac(Digest d, byte[] key, byte[] data)
    {
        // A fresh GostHMac wraps the given digest on each call, and getMacSize yields a 32-byte or
        // 64-byte tag to match it.
        GostHMac mac = new GostHMac(d);
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);
        return out;
    }
}
