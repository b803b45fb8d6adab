/*
 * Checks GOST message digests from the SC provider against known answers. It covers the 256-bit
 * digest under three names, that the 512-bit digest restarts after producing output, and the GOST
 * R 34.11-94 CryptoPro digest of empty input.
 */
package ru.daltevan.crypto.provider;

import static org.junit.Assert.assertEquals;

import java.security.MessageDigest;
import java.security.Security;

import org.bouncycastle.util.encoders.Hex;
import org.junit.BeforeClass;
import org.junit.Test;

public class JDKMessageDigestTest
{
    // RFC 6986, example M1
    static final byte[] M1 = "012345678901234567890123456789012345678901234567890123456789012".getBytes();

    @BeforeClass
    public static void install()
    {
        Security.addProvider(JCEAndroidProvider.getInstance(null));
    }

    @Test
    public void digest256ByNameAndByOid() throws Exception
    {
        String h = "9d151eefd8590b89daa6ba6cb74af9275dd051026bb149a452fd84e5e57b5500";
        assertEquals(h, new String(Hex.encode(MessageDigest.getInstance("GOSTR3411-2012-256", "SC").digest(M1))));
        // Without a provider name, the OID lookup searches all installed providers.
        assertEquals(h, new String(Hex.encode(MessageDigest.getInstance("1.2.643.7.1.1.2.2").digest(M1))));
        // The "OID." prefixed form must also resolve within SC.
        assertEquals(h, new String(Hex.encode(MessageDigest.getInstance("OID.1.2.643.7.1.1.2.2", "SC").digest(M1))));
    }

    @Test
    public void digestRestartsAfterOutput() throws Exception
    {
        MessageDigest md = MessageDigest.getInstance("GOSTR3411-2012-512", "SC");
        md.update(M1, 0, 10);
        // digest() returns a value and resets the state, so the next call hashes only M1. The ten
        // bytes fed before it must not affect the expected 512-bit value.
        md.digest();
        assertEquals("1b54d01a4af5b9d5cc3d86d68d285462b19abc2475222f35c085122be4ba1ffa00ad30f8767b3a82384c6574f024c311e2a481332b08ef7f41797891c1646f48",
            new String(Hex.encode(md.digest(M1))));
    }

    // GOST R 34.11-94 with the CryptoPro parameter set: the digest of the empty message
    @Test
    public void gost3411EmptyMessage() throws Exception
    {
        assertEquals("981e5f3ca30c841487830f84fb433e13ac1101569b9c13584ac483234cd656c0",
            new String(Hex.encode(MessageDigest.getInstance("GOST3411-CP", "SC").digest())));
    }
}
