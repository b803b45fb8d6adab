/*
 * Carries the inputs of a key derivation (source key, label, seed, requested output length and
 * algorithm name) as a KeySpec whose getters return exactly what the constructor received, sharing
 * the same byte arrays with callers.
 */
package ru.daltevan.crypto.provider;

import java.security.spec.KeySpec;

public class KDFKeySpec implements KeySpec {
    private final String algorithm;
    private final byte[] key;
    private final byte[] label;
    private final byte[] seed;
    private final int outputLength;

    /**
     * No argument is checked, so null arrays or a negative length are stored as given.
     */
    public KDFKeySpec(byte[] _key, byte[] _label, byte[] _seed, int _outputLength, String _algorithm) {
		key = _key;
		label = _label;
		seed = _seed;
		outputLength = _outputLength;
		algorithm = _algorithm;
    }

    public String getAlgorithm() {
		return this.algorithm;
    }

    public byte[] getKey() {
		return this.key;
    }

    public byte[] getLabel() {
		return this.label;
    }

    public int getOutputLength() {
		return this.outputLength;
    }

    public byte[] getSeed() {
		return this.seed;
    }
}
