/*
 * Checks the provider's HMAC with the 256- and 512-bit GOST R 34.11-2012 digests against known
 * answers, looked up by name from SC and by OID.
 */
package ru.daltevan.crypto.provider;

import static org.junit.Assert.assertEquals;

import java.security.Security;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Hex;
import org.junit.BeforeClass;
import org.junit.Test;

public class JCEMacTest
{
    // RFC 7836, 4.1.1 and 4.1.2
    static final byte[] K = Hex.decode("000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f");
    static final byte[] T = Hex.decode("0126bdb87800af214341456563780100");

    @BeforeClass
    public static void install()
    {
        // Security.addProvider returns -1 instead of failing when SC is already installed by
        // another test class.
        Security.addProvider(JCEAndroidProvider.getInstance(null));
    }

    @Test
    public void hmac256And512() throws Exception
    {
        Mac m = Mac.getInstance("HmacGOSTR3411-2012-256", "SC");
        m.init(new SecretKeySpec(K, "HMAC"));
        assertEquals("a1aa5f7de402d7b3d323f2991c8d4534013137010a83754fd0af6d7cd4922ed9", new String(Hex.encode(m.doFinal(T))));
        // the same instance gives the same MAC again after doFinal
        assertEquals("a1aa5f7de402d7b3d323f2991c8d4534013137010a83754fd0af6d7cd4922ed9", new String(Hex.encode(m.doFinal(T))));

        // Looked up by OID without a provider name, so every installed provider is searched. The
        // expected 128 hex digits are a 64-byte MAC.
        m = Mac.getInstance("1.2.643.7.1.1.4.2");
        m.init(new SecretKeySpec(K, "HMAC"));
        assertEquals("a59bab22ecae19c65fbde6e5f4e9f5d8549d31f037f9df9b905500e171923a773d5f1530f2ed7e964cb2eedc29e9ad2f3afe93b2814f79f5000ffc0366c251e6",
            new String(Hex.encode(m.doFinal(T))));
    }
}
