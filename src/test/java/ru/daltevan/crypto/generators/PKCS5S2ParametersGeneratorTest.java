/*
 * Checks PBKDF2 built on the 512-bit GOST R 34.11-2012 digest against known outputs for "password"
 * and "salt". It also checks that a derived key and IV are consecutive slices of the same output.
 */
package ru.daltevan.crypto.generators;

import static org.junit.Assert.assertArrayEquals;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

import ru.daltevan.crypto.params.KeyParameter;
import ru.daltevan.sccsp_obfuscated.Gost3411_2012Digest;
import ru.daltevan.sccsp_obfuscated.ParametersWithData;

/**
 * PBKDF2 with HMAC_GOSTR3411_2012_512 (RFC 9337, section 4: P = "password", S = "salt").
 */
public class PKCS5S2ParametersGeneratorTest
{
    /**
     * bits is the output length. 512 bits gives 64 bytes, which is 128 hex digits in the expected
     * values.
     */
    private static byte[] derive(int iterations, int bits)
    {
        PKCS5S2ParametersGenerator g = new PKCS5S2ParametersGenerator(new Gost3411_2012Digest.Digest512());
        g.init("password".getBytes(), "salt".getBytes(), iterations);
        return ((KeyParameter) g.generateDerivedMacParameters(bits)).getKey();
    }

    @Test
    public void pbkdf2Gost2012_512()
    {
        assertArrayEquals(Hex.decode("64770af7f748c3b1c9ac831dbcfd85c26111b30a8a657ddc3056b80ca73e040d"
            + "2854fd36811f6d825cc4ab66ec0a68a490a9e5cf5156b3a2b7eecddbf9a16b47"), derive(1, 512));
        assertArrayEquals(Hex.decode("e52deb9a2d2aaff4e2ac9d47a41f34c20376591c67807f0477e32549dc341bc7"
            + "867c09841b6d58e29d0347c996301d55df0d34e47cf68f4e3c2cdaf1d9ab86c3"), derive(4096, 512));
    }

    @Test
    public void derivedParametersSplitKeyAndIv()
    {
        PKCS5S2ParametersGenerator g = new PKCS5S2ParametersGenerator(new Gost3411_2012Digest.Digest512());
        g.init("password".getBytes(), "salt".getBytes(), 1);
        // Asks for 256 key bits and 64 IV bits. The key is the first 32 bytes of the 1-iteration
        // output above, and the data is the next 8 bytes. That is why the IV hex equals the first
        // 16 digits of that output's second line.
        ParametersWithData p = (ParametersWithData) g.generateDerivedParameters(256, 64);
        assertArrayEquals(Hex.decode("64770af7f748c3b1c9ac831dbcfd85c26111b30a8a657ddc3056b80ca73e040d"),
            ((KeyParameter) p.getParameters()).getKey());
        assertArrayEquals(Hex.decode("2854fd36811f6d82"), p.getData());
    }
}
