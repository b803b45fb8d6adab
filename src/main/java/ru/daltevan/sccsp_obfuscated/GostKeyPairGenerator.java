/*
 * Generates a key pair from domain parameters: a random nonzero private x and public y =
 * generator^x mod modulus; init must run before generateKeyPair.
 */
package ru.daltevan.sccsp_obfuscated;

import java.math.BigInteger;

/**
 * порождение случайной пары ключей.
 */
public class GostKeyPairGenerator
        implements KeyPairSource {
    private GostKeyGenParameters params;

    @Override
    public CipherParametersPair generateKeyPair() {
        DomainParameters dp = params.getDomainParams();
        int size = dp.getPrivateValueLength();
        // Length 0 falls back to strength - 1, and strength was already modulus bits minus one, so
        // a 1024-bit modulus yields x of at most 1022 bits.
        if (size == 0) {
            size = params.getStrength() - 1;
        }

        BigInteger mod = dp.getModulus();
        BigInteger generator = dp.getGenerator();

        BigInteger x = null;

        do {
            x = new BigInteger(size, params.getRandom());
        } while (x.equals(BigInteger.ZERO));

        // The public value is y = generator^x mod modulus.
        BigInteger y = generator.modPow(x, mod);

        return new CipherParametersPair(new Gost3410PublicParams(y, dp), new Gost3410PrivateParams(x, dp));
    }

    @Override
    public void init(RandomParameters params) {
        this.params = (GostKeyGenParameters) params;
    }
}
