package ru.daltevan.crypto;

/**
 * Self-test suite for Signal-COM cryptography.
 */
public final class SelfTest {
    /**
     * Runs the self-tests of the GOST 28147, GOST 34.11, EC GOST 34.10 and
     * Stribog implementations.
     */
    public static void testCrypto() throws RuntimeException {
        // Tests run in this fixed order, and the first one that throws stops the remaining ones.
        ru.daltevan.crypto.gost28147.SelfTest.testGost28147ECB();
        ru.daltevan.crypto.gost28147.SelfTest.testGost28147Gamma();
        ru.daltevan.crypto.gost28147.SelfTest.testGost28147GFB();
        ru.daltevan.crypto.gost28147.SelfTest.testGost28147Mac();
        ru.daltevan.crypto.gost28147.SelfTest.testGost3411();
        ru.daltevan.crypto.ecgost3410.SelfTest.testECGost3410();
        ru.daltevan.crypto.ecgost3410.SelfTest.testECDH();
        ru.daltevan.crypto.ecgost3410.SelfTest.testVKOECDH();
        ru.daltevan.crypto.stribog.SelfTest.testStribog();
    }
}
