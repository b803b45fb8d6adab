/*
 * Gost3410 subclass that only forwards its constructor arguments; computeLegacyValue always throws
 * UnsupportedOperationException instead of returning a value.
 */
package ru.daltevan.sccsp_obfuscated;

import java.math.BigInteger;
import java.security.SecureRandom;

import ru.daltevan.crypto.gost3410.Gost3410;

public class Gost3410Legacy extends Gost3410 {
    public Gost3410Legacy(String s, SecureRandom secureRandom) {
        super(s, secureRandom);
    }

    public BigInteger computeLegacyValue(BigInteger key) {
        throw new UnsupportedOperationException("GOST R 34.10-94 is obsolete");
    }

}
