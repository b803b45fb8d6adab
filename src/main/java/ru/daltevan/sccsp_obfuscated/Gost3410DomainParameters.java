/*
 * Gives the three GOST 3410 values p, q and a the CipherParameters type by passing them to
 * Gost3410Params.
 */
package ru.daltevan.sccsp_obfuscated;

import java.math.BigInteger;

import ru.daltevan.crypto.CipherParameters;

public class Gost3410DomainParameters extends Gost3410Params implements CipherParameters {
    public Gost3410DomainParameters(BigInteger p, BigInteger q, BigInteger a) {
        super(p, q, a);
    }
}
