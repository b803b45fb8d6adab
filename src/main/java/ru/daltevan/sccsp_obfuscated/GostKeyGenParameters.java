/*
 * Pairs a random source with domain parameters for key generation.
 */
package ru.daltevan.sccsp_obfuscated;

import java.security.SecureRandom;

public class GostKeyGenParameters
    extends RandomParameters
{
    private DomainParameters domainParams;

    public GostKeyGenParameters(SecureRandom random, DomainParameters domainParams)
    {
        // Strength is the private value length, or the modulus bit length minus one when that
        // length is 0; a 1024-bit modulus gives 1023.
        super(random, (domainParams.getPrivateValueLength() != 0) ? domainParams.getPrivateValueLength() : domainParams.getModulus().bitLength() - 1);

        this.domainParams = domainParams;
    }

    public DomainParameters getDomainParams()
    {
        return domainParams;
    }
}
