/*
 * Checks the KDF_TREE secret key factory with the 256-bit GOST R 34.11-2012 HMAC against a known
 * 64-byte output, with the factory looked up by name across installed providers.
 */
package ru.daltevan.crypto.provider;

import static org.junit.Assert.assertEquals;

import java.security.Security;

import javax.crypto.SecretKeyFactory;

import org.bouncycastle.util.encoders.Hex;
import org.junit.BeforeClass;
import org.junit.Test;

public class JCESecretKeyFactoryTest
{
    @BeforeClass
    public static void install()
    {
        Security.addProvider(JCEAndroidProvider.getInstance(null));
    }

    @Test
    public void kdfTreeRfc7836() throws Exception
    {
        // RFC 7836, 4.5: R = 1, L = 512
        KDFKeySpec spec = new KDFKeySpec(
            Hex.decode("000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f"),
            Hex.decode("26bdb878"), Hex.decode("af21434145656378"), 64, "HMAC");
        // The spec asks for 64 bytes, the 512 bits of L, so the expected hex has 128 digits.
        assertEquals("22b6837845c6bef65ea71672b265831086d3c76aebe6dae91cad51d83f79d16b"
                + "074c9330599d7f8d712fca54392f4ddde93751206b3584c8f43f9e6dc51531f9",
            new String(Hex.encode(SecretKeyFactory.getInstance("KDF_TREE_GOSTR3411_2012_256").generateSecret(spec).getEncoded())));
    }
}
