package ru.daltevan.sccsp_obfuscated;

import java.math.BigInteger;
import java.security.SecureRandom;

import ru.daltevan.crypto.CipherParameters;

/**
 * A signer whose signature is the pair (r, s) and that may take its random from the parameters.
 */
public interface RandomizedSigner
{
    void init(boolean forSigning, CipherParameters param);

    SecureRandom getRandom();

    void setRandom(SecureRandom random);

    BigInteger[] generateSignature(byte[] message);

    boolean verifySignature(byte[] message, BigInteger r, BigInteger s);
}
