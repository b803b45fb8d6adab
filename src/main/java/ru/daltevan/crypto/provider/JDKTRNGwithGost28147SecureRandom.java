/*
 * Exposes a Gost28147SecureRandom fed by a TRNGEntropyGenerator as a SecureRandomSpi. Each
 * instance owns its own generator and forwards seed generation, output and reseeding to it. Null
 * buffers and seeds are rejected with IllegalArgumentException before they reach the generator.
 */
package ru.daltevan.crypto.provider;

import java.security.SecureRandomSpi;

import ru.daltevan.crypto.rand.Gost28147SecureRandom;
import ru.daltevan.crypto.rand.TRNGEntropyGenerator;

public final class JDKTRNGwithGost28147SecureRandom extends SecureRandomSpi
{
    private final Gost28147SecureRandom generator =
        new Gost28147SecureRandom(new TRNGEntropyGenerator());

    protected byte[] engineGenerateSeed(int numBytes)
    {
        return generator.generateSeed(numBytes);
    }
    
    protected void engineNextBytes(byte[] bytes)
    {
        if(bytes == null)
            throw new IllegalArgumentException("random buffer is null");

        generator.nextBytes(bytes);
    }
    
    protected void engineSetSeed(byte[] seed)
    {
        if (seed == null)
            throw new IllegalArgumentException("random seed is null");
        
        generator.setSeed(seed);
    }
}
