package ru.daltevan.sccsp_obfuscated;

import java.security.SecureRandom;

import ru.daltevan.crypto.CipherParameters;

/**
 * Adding a random number generator
 */
public class ParametersWithRandom implements CipherParameters {
    /**
     * Random number generator
     */
    private SecureRandom random;

    /**
     * Parameters
     */
    private CipherParameters parameters;

    /**
     * Constructor
     */
    public ParametersWithRandom(CipherParameters parameters,
                                SecureRandom random) {
        // Neither argument is checked; a null random is stored and returned by getRandom as is.
        this.random = random;
        this.parameters = parameters;
    }

    /**
     * Obtain the parameters
     */
    public CipherParameters getParameters() {
        return parameters;
    }

    /**
     * Obtain the random number generator
     */
    public SecureRandom getRandom() {
        return random;
    }
}
