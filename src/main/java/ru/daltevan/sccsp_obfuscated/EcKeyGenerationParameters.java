package ru.daltevan.sccsp_obfuscated;

import java.security.SecureRandom;

import ru.daltevan.crypto.ecgost3410.ECDomainParameters;

/**
 * The curve and the random source for EC GOST R 34.10 key pair generation.
 */
public class EcKeyGenerationParameters extends RandomParameters
{
    private ECDomainParameters domainParameters;

    public EcKeyGenerationParameters(ECDomainParameters domainParameters, SecureRandom random)
    {
        super(random, domainParameters.getOrder().bitLength());
        this.domainParameters = domainParameters;
    }

    public ECDomainParameters getDomainParameters()
    {
        return domainParameters;
    }
}
