/*
 * Checks Kuznyechik and Magma in CTR-ACPKM stream mode through the JCE API of the SC provider.
 * roundTrip turns a raw key into a provider key, builds CTR-ACPKM parameters and encrypts 1000
 * bytes by OID. It then decrypts by transformation name, using parameters rebuilt from their
 * encoding, with the work split across update and doFinal. Separate tests check the parameter
 * encoding, that only the first 8 ukm bytes act as the Kuznyechik IV, and that init without
 * parameters is refused.
 */
package ru.daltevan.crypto.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Hex;
import org.junit.BeforeClass;
import org.junit.Test;

public class JCEStreamCipherTest
{
    static final byte[] KEY = Hex.decode("8899aabbccddeeff0011223344556677fedcba98765432100123456789abcdef");

    @BeforeClass
    public static void install()
    {
        Security.addProvider(JCEAndroidProvider.getInstance(null));
    }

    private static void roundTrip(String alg, String oid, byte[] ukm, int s, int n) throws Exception
    {
        // The factory turns the raw spec into a key object of the provider for alg.
        SecretKey key = SecretKeyFactory.getInstance(alg, "SC").generateSecret(new SecretKeySpec(KEY, alg));
        assertEquals(alg, key.getAlgorithm());
        AlgorithmParameters params = AlgorithmParameters.getInstance(alg, "SC");
        // s and n are passed through unchanged. The ukm is 16 bytes for Kuznyechik and 12 for
        // Magma in the tests below.
        params.init(new GOST3413ParameterSpec.CTR_ACPKM(ukm, s, n));
        byte[] data = new byte[1000];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte)i;

        Cipher enc = Cipher.getInstance(oid, "SC");
        enc.init(Cipher.ENCRYPT_MODE, key, params);
        byte[] ct = enc.doFinal(data);
        // The stream mode adds no padding, so the ciphertext is as long as the 1000 input bytes.
        assertEquals(data.length, ct.length);
        assertFalse(Arrays.equals(data, ct));
        // a second message on the same instance starts again from the IV
        assertArrayEquals(ct, enc.doFinal(data));

        // parameters read back from their encoding decrypt as well
        AlgorithmParameters decoded = AlgorithmParameters.getInstance(alg, "SC");
        decoded.init(params.getEncoded());
        Cipher dec = Cipher.getInstance(alg + "/CTR-ACPKM/Stream", "SC");
        dec.init(Cipher.DECRYPT_MODE, key, decoded);
        // 333 is not a multiple of either the 16- or the 8-byte block. The split therefore checks
        // that the keystream position carries over from update into doFinal.
        byte[] half = dec.update(ct, 0, 333);
        byte[] rest = dec.doFinal(ct, 333, ct.length - 333);
        byte[] pt = new byte[half.length + rest.length];
        System.arraycopy(half, 0, pt, 0, half.length);
        System.arraycopy(rest, 0, pt, half.length, rest.length);
        assertArrayEquals(data, pt);
    }

    @Test
    public void kuznyechikCtrAcpkm() throws Exception
    {
        roundTrip("Kuznyechik", "1.2.643.7.1.1.5.2.1", Hex.decode("1234567890abcef0a1b2c3d4e5f00112"), 128, 2097152);
    }

    @Test
    public void magmaCtrAcpkm() throws Exception
    {
        roundTrip("Magma", "1.2.643.7.1.1.5.1.1", Hex.decode("12345678a1b2c3d4e5f00112"), 64, 65536);
    }

    @Test
    public void encodingHoldsUkmAndIvIsFirstHalfBlock() throws Exception
    {
        AlgorithmParameters params = AlgorithmParameters.getInstance("Kuznyechik", "SC");
        params.init(new GOST3413ParameterSpec.CTR_ACPKM(Hex.decode("1234567890abcef0a1b2c3d4e5f00112"), 128, 2097152));
        // A DER SEQUENCE of length 0x12 (18 bytes) holding an OCTET STRING of length 0x10, the 16
        // ukm bytes. s and n do not appear in the encoding.
        assertEquals("30120410" + "1234567890abcef0a1b2c3d4e5f00112", new String(Hex.encode(params.getEncoded())));

        // only the first 8 bytes of the ukm are the IV: another tail encrypts the same
        SecretKey key = new SecretKeySpec(KEY, "Kuznyechik");
        Cipher c = Cipher.getInstance("Kuznyechik/CTR-ACPKM/Stream", "SC");
        c.init(Cipher.ENCRYPT_MODE, key, new GOST3413ParameterSpec.CTR_ACPKM(Hex.decode("1234567890abcef0"), 128, 2097152));
        byte[] ct = c.doFinal(new byte[64]);
        c.init(Cipher.ENCRYPT_MODE, key, params);
        assertArrayEquals(ct, c.doFinal(new byte[64]));
        // getIV reports 8 bytes, half of the 16-byte Kuznyechik block.
        assertArrayEquals(Hex.decode("1234567890abcef0"), c.getIV());
    }

    @Test(expected = InvalidKeyException.class)
    public void initWithoutParametersFails() throws Exception
    {
        // Only a key is given, and init must throw InvalidKeyException rather than choose
        // parameters itself.
        Cipher.getInstance("Magma/CTR-ACPKM/Stream", "SC").init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "Magma"));
    }
}
