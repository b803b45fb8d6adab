/*
 * Checks that a PBKDF2 key derived with HMAC on the 512-bit GOST digest encodes to the same 32
 * bytes for both the Kuznyechik and the Magma CTR-ACPKM OIDs.
 */
package ru.daltevan.crypto.provider;

import static org.junit.Assert.assertEquals;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class PKCS5Scheme2PBEKeyTest
{
    @Test
    public void pbkdf2WithHmacGost2012_512ForTc26Ciphers()
    {
        // R 50.1.111-2016, 4.1: P = "password", S = "salt", c = 1 (first 32 bytes)
        PKCS5Scheme2PBEKey key = new PKCS5Scheme2PBEKey("password".toCharArray(), "salt".getBytes(), 1);
        // These are the first 64 hex digits of the 1-iteration output in
        // PKCS5S2ParametersGeneratorTest, so getEncoded returns that output's leading 32 bytes for
        // either cipher.
        String dk = "64770af7f748c3b1c9ac831dbcfd85c26111b30a8a657ddc3056b80ca73e040d";
        assertEquals(dk, new String(Hex.encode(key.getEncoded("1.2.643.7.1.1.5.2.1"))));
        assertEquals(dk, new String(Hex.encode(key.getEncoded("1.2.643.7.1.1.5.1.1"))));
    }
}
