/*
 * Wraps a SecureRandom as an entropy source that returns ENTROPY_SIZE (32) bytes per call with no
 * events or user involvement. It reports itself ready whenever a SecureRandom was supplied.
 */
package ru.daltevan.crypto.rand;

import java.io.IOException;
import java.security.SecureRandom;

/**
 * Basic and simple entropy generator
 */
public class SecureRandomEntropyGenerator implements EntropyGenerator {

    private final SecureRandom random;

    /**
     * Constructor
     *
     * @param random SecureRandom instance to provide entropy
     */
    public SecureRandomEntropyGenerator(final SecureRandom random) {
        this.random = random;
    }

    @Override
    public byte[] getEntropy() {
        final byte[] entropy = new byte[ENTROPY_SIZE];
        random.nextBytes(entropy);
        return entropy;
    }

    /**
     * There are no samples or progress with this source, so the event-driven methods refuse to
     * run.
     */
    public int getPercent() {
        throw new UnsupportedOperationException();
    }

    public boolean handleSample(int key) throws UnsatisfiedLinkError, IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isInited() {
        return random != null;
    }

}
