/*
 * Runs the crypto known-answer checks; the test passes when SelfTest.testCrypto returns without
 * throwing.
 */
package ru.daltevan.crypto;

import org.junit.Test;

public class SelfTestTest {

    @Test
    public void knownAnswerTestsPass() {
        SelfTest.testCrypto();
    }
}
