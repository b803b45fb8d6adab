/*
 * Known-answer tests for the Gost28147 engines, the Gost28147 feedback and counter modes, and
 * GostHashDigest. Each test throws RuntimeException when an output differs from the stored bytes.
 * Every test uses the shared static key, iv and sbox arrays. Each cipher test encrypts the 32
 * bytes 0x00..0x1F and compares the result with a stored ciphertext, then re-initialises the same
 * object and checks that the stored ciphertext maps back to those bytes. Each test builds its own
 * engine object, so the tests do not depend on one another's order.
 */
package ru.daltevan.crypto.gost28147;

import ru.daltevan.crypto.internal.GostKey;
import ru.daltevan.sccsp_obfuscated.Gost28147CounterMode;
import ru.daltevan.sccsp_obfuscated.Gost28147Engine;
import ru.daltevan.sccsp_obfuscated.Gost28147EngineBase;
import ru.daltevan.sccsp_obfuscated.Gost28147EcbEngine;
import ru.daltevan.sccsp_obfuscated.Gost28147FeedbackMode;
import ru.daltevan.sccsp_obfuscated.GostHashDigest;

public final class SelfTest {

    /**
     * Compares contents byte by byte. A null on either side gives false, even when both are null,
     * so a null output always fails a test. Two empty arrays compare equal.
     */
    static boolean arraysEqual(byte[] a, byte[] b) {
        if ((a == null) || (b == null)) {
            return false;
        }
        if (a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }
    /**
     * 32-byte key; every cipher and MAC test wraps it in a new GostKey.
     */
    private static byte[] key = {
        (byte) 0xD8, (byte) 0x14, (byte) 0xED, (byte) 0x3A,
        (byte) 0x2C, (byte) 0xCC, (byte) 0x43, (byte) 0xC9,
        (byte) 0x83, (byte) 0x91, (byte) 0x2D, (byte) 0x9B,
        (byte) 0x39, (byte) 0xEA, (byte) 0xA1, (byte) 0x93,
        (byte) 0xEE, (byte) 0x45, (byte) 0xC2, (byte) 0x49,
        (byte) 0x2C, (byte) 0x93, (byte) 0xD1, (byte) 0x63,
        (byte) 0x23, (byte) 0xA5, (byte) 0xAF, (byte) 0xAC,
        (byte) 0x26, (byte) 0x9B, (byte) 0x2B, (byte) 0x0F
    };
    /**
     * 8-byte IV, used only by the feedback-mode and counter-mode tests.
     */
    private static byte[] iv = {
        (byte) 0x00, (byte) 0x01, (byte) 0x02, (byte) 0x03,
        (byte) 0x04, (byte) 0x05, (byte) 0x06, (byte) 0x07
    };
    /**
     * 64-byte table passed through sbox to every engine's init or setup, and to
     * GostHashDigest.initWithKey.
     */
    private static final byte[] sboxData = {
        (byte) 0xE4, (byte) 0x75, (byte) 0x46, (byte) 0x1D,
        (byte) 0xBA, (byte) 0xD8, (byte) 0xBC, (byte) 0xFB,
        (byte) 0x49, (byte) 0xA1, (byte) 0xA7, (byte) 0xD4,
        (byte) 0xC2, (byte) 0x1D, (byte) 0x01, (byte) 0x01,
        (byte) 0x6D, (byte) 0x0A, (byte) 0x75, (byte) 0x53,
        (byte) 0xD8, (byte) 0x83, (byte) 0x2F, (byte) 0x7F,
        (byte) 0xF0, (byte) 0x94, (byte) 0x1D, (byte) 0xA5,
        (byte) 0xAE, (byte) 0xF2, (byte) 0xD8, (byte) 0x49,
        (byte) 0x26, (byte) 0xEE, (byte) 0x34, (byte) 0x90,
        (byte) 0x3B, (byte) 0x4F, (byte) 0x6A, (byte) 0x2A,
        (byte) 0x81, (byte) 0x6C, (byte) 0x89, (byte) 0x3E,
        (byte) 0x1C, (byte) 0xC7, (byte) 0x5E, (byte) 0xE7,
        (byte) 0x07, (byte) 0xB6, (byte) 0x90, (byte) 0x66,
        (byte) 0x7F, (byte) 0x20, (byte) 0xC3, (byte) 0xB8,
        (byte) 0x55, (byte) 0x59, (byte) 0xFB, (byte) 0x82,
        (byte) 0x93, (byte) 0x3B, (byte) 0xE2, (byte) 0xCC
    };
    /**
     * Refers to the same array as sboxData rather than a copy, so a write through either name is
     * seen by both.
     */
    private static byte[] sbox = sboxData;

    /**
     * tests the implementation of <code>Gost28147MAC</code>, using a set of test
     * data.
     * 
     * @exception RuntimeException if the Gost28147Mac algorithm produces an
     * erroneous output.
     */
    public static void testGost28147Mac() throws RuntimeException {
        // The check compares this 4-byte array with the whole doFinal result, so the test passes
        // only if doFinal returns exactly these 4 bytes.
        byte[] expected = {
            (byte) 0x54, (byte) 0x7E, (byte) 0x5B, (byte) 0xD8
        };
        byte[] data = new byte[32];

        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i);
        }
        // A Gost28147Engine is fed the data and read with doFinal, with no separate MAC class
        // involved.
        Gost28147Engine mac = new Gost28147Engine();
        mac.init(new GostKey(key), sbox);
        // All 32 bytes go through before doFinal is called.
        mac.processInPlace(data, data.length);
        if (!SelfTest.arraysEqual(expected, mac.doFinal())) {
            throw new RuntimeException("Gost28147MAC test fails");
        }
    }

    /**
     * tests the implementation of <code>Gost28147</code>, using a set of test
     * data.
     * 
     * @exception RuntimeException if the Gost28147 algorithm produces an
     * erroneous output.
     */
    public static void testGost28147ECB() throws RuntimeException {
        // Stored ciphertext for the bytes 0x00..0x1F under key and sbox.
        byte[] cipherText = {
            (byte) 0xB8, (byte) 0xDB, (byte) 0x82, (byte) 0xE7,
            (byte) 0x77, (byte) 0x6F, (byte) 0x9D, (byte) 0xBA,
            (byte) 0x5F, (byte) 0x91, (byte) 0x82, (byte) 0x64,
            (byte) 0x47, (byte) 0xB2, (byte) 0x14, (byte) 0x36,
            (byte) 0xAE, (byte) 0xCD, (byte) 0xD0, (byte) 0x2A,
            (byte) 0x9B, (byte) 0x8B, (byte) 0xD9, (byte) 0x79,
            (byte) 0x03, (byte) 0xE3, (byte) 0x56, (byte) 0x27,
            (byte) 0x45, (byte) 0x15, (byte) 0x02, (byte) 0x39
        };
        byte[] plainText = new byte[32];

        for (int i = 0; i < plainText.length; i++) {
            plainText[i] = (byte) (i);
        }
        Gost28147EcbEngine ecb = new Gost28147EcbEngine();


        // The true flag is the encrypt direction checked against cipherText. The second init with
        // false reuses the same object and must turn cipherText back into plainText.
        ecb.init(true, new GostKey(key), sbox);
        if (!SelfTest.arraysEqual(cipherText, ecb.transform(plainText))) {
            throw new RuntimeException("Gost28147ECB test fails");
        }
        ecb.init(false, new GostKey(key), sbox);
        if (!SelfTest.arraysEqual(plainText, ecb.transform(cipherText))) {
            throw new RuntimeException("Gost28147ECB test fails");
        }
    }

    /**
     * tests the implementation of <code>Gost28147CFB</code>, using a set of test
     * data.
     * 
     * @exception RuntimeException if the Gost28147CFB algorithm produces an
     * erroneous output.
     */
    public static void testGost28147GFB() throws RuntimeException {
        // Stored ciphertext for the same 32 input bytes under key, iv and sbox.
        byte[] cipherText = {
            (byte) 0xB8, (byte) 0xDA, (byte) 0x80, (byte) 0xE4,
            (byte) 0x73, (byte) 0x6A, (byte) 0x9B, (byte) 0xBD,
            (byte) 0x9B, (byte) 0x69, (byte) 0xC4, (byte) 0xE6,
            (byte) 0x6E, (byte) 0xDA, (byte) 0x91, (byte) 0x72,
            (byte) 0xED, (byte) 0xBD, (byte) 0xF9, (byte) 0x68,
            (byte) 0xBF, (byte) 0x15, (byte) 0xF0, (byte) 0x53,
            (byte) 0x69, (byte) 0x4C, (byte) 0x49, (byte) 0x21,
            (byte) 0xAB, (byte) 0xDC, (byte) 0x37, (byte) 0x49
        };
        byte[] plainText = new byte[32];

        for (int i = 0; i < plainText.length; i++) {
            plainText[i] = (byte) (i);
        }
        // The object is held as Gost28147EngineBase, so only setup and transform from the base
        // type are used; testGost28147Gamma repeats the same calls with Gost28147CounterMode.
        Gost28147EngineBase c = new Gost28147FeedbackMode();

        c.setup(true, new GostKey(key), iv, sbox);
        if (!SelfTest.arraysEqual(cipherText, c.transform(plainText))) {
            throw new RuntimeException("Gost28147GFB test fails");
        }
        // The reverse pass is given the same key and iv again, so it starts from the same starting
        // values as the forward pass.
        c.setup(false, new GostKey(key), iv, sbox);
        if (!SelfTest.arraysEqual(plainText, c.transform(cipherText))) {
            throw new RuntimeException("Gost28147GFB test fails");
        }
    }

    /**
     * tests the implementation of <code>Gost28147Gamma</code>, using a set of test
     * data.
     * 
     * @exception RuntimeException if the Gost28147Gamma algorithm produces an
     * erroneous output.
     */
    public static void testGost28147Gamma() throws RuntimeException {
        // Stored ciphertext for the same 32 input bytes under key, iv and sbox.
        byte[] cipherText = {
            (byte) 0xC9, (byte) 0xC6, (byte) 0xD3, (byte) 0x3B,
            (byte) 0x2D, (byte) 0xF5, (byte) 0xFD, (byte) 0x93,
            (byte) 0x64, (byte) 0xE1, (byte) 0xCE, (byte) 0x8C,
            (byte) 0xEF, (byte) 0xEA, (byte) 0xFD, (byte) 0xD2,
            (byte) 0x2F, (byte) 0x1F, (byte) 0x66, (byte) 0x8A,
            (byte) 0x2A, (byte) 0x4D, (byte) 0xFE, (byte) 0xB5,
            (byte) 0x9F, (byte) 0x87, (byte) 0x31, (byte) 0x0C,
            (byte) 0x7C, (byte) 0x6C, (byte) 0x5C, (byte) 0x30
        };
        byte[] plainText = new byte[32];

        for (int i = 0; i < plainText.length; i++) {
            plainText[i] = (byte) (i);
        }
        Gost28147EngineBase c = new Gost28147CounterMode();

        c.setup(true, new GostKey(key), iv, sbox);
        if (!SelfTest.arraysEqual(cipherText, c.transform(plainText))) {
            throw new RuntimeException("Gost28147Gamma test fails");
        }
        // Decryption is set up with the same key and iv, and must map cipherText back to
        // plainText.
        c.setup(false, new GostKey(key), iv, sbox);
        if (!SelfTest.arraysEqual(plainText, c.transform(cipherText))) {
            throw new RuntimeException("Gost28147Gamma test fails");
        }
    }

    /**
     * tests the implementation of <code>Gost3411</code>, using a set of test
     * data.
     * 
     * @exception RuntimeException if the Gost3411 algorithm produces an
     * erroneous output.
     */
    public static void testGost3411() throws RuntimeException {
        // Expected digest of the 32-byte message below.
        byte[] expected = {
            (byte) 0xFA, (byte) 0xFF, (byte) 0x37, (byte) 0xA6,
            (byte) 0x15, (byte) 0xA8, (byte) 0x16, (byte) 0x69,
            (byte) 0x1C, (byte) 0xFF, (byte) 0x3E, (byte) 0xF8,
            (byte) 0xB6, (byte) 0x8C, (byte) 0xA2, (byte) 0x47,
            (byte) 0xE0, (byte) 0x95, (byte) 0x25, (byte) 0xF3,
            (byte) 0x9F, (byte) 0x81, (byte) 0x19, (byte) 0x83,
            (byte) 0x2E, (byte) 0xB8, (byte) 0x19, (byte) 0x75,
            (byte) 0xD3, (byte) 0x66, (byte) 0xC4, (byte) 0xB1
        };
        // Expected digest of the 50-byte message hashed second.
        byte[] expected2 = {
            (byte) 0x8, (byte) 0x52, (byte) 0xF5, (byte) 0x62,
            (byte) 0x3B, (byte) 0x89, (byte) 0xDD, (byte) 0x57,
            (byte) 0xAE, (byte) 0xB4, (byte) 0x78, (byte) 0x1F,
            (byte) 0xE5, (byte) 0x4D, (byte) 0xF1, (byte) 0x4E,
            (byte) 0xEA, (byte) 0xFB, (byte) 0xC1, (byte) 0x35,
            (byte) 0x6, (byte) 0x13, (byte) 0x76, (byte) 0x3A,
            (byte) 0xD, (byte) 0x77, (byte) 0xA, (byte) 0xA6,
            (byte) 0x57, (byte) 0xBA, (byte) 0x1A, (byte) 0x47
        };
        // getBytes() uses the platform default charset. The text is ASCII only, so it gives these
        // 32 bytes under any ASCII-compatible default.
        byte[] data = "This is message, length=32 bytes".getBytes();

        GostHashDigest gh = new GostHashDigest();

        gh.initWithKey(sbox);
        gh.updateAll(data);
        if (!SelfTest.arraysEqual(expected, gh.digest())) {
            throw new RuntimeException("Gost3411 test fails");
        }
        // initWithKey is called again so the second hash does not carry over state from the first.
        // Its 50-byte input is not a multiple of 32.
        gh.initWithKey(sbox);
        gh.updateAll("Suppose the original message has length = 50 bytes".
                getBytes());
        if (!arraysEqual(expected2, gh.digest())) {
            throw new RuntimeException("Gost3411 test fails");
        }
    }
}
