package ru.daltevan.sccsp_obfuscated;

import ru.daltevan.crypto.ecgost3410.ECDomainParameters;

/**
 * Key generation parameters for an HSM: the JCA algorithm name, the curve, and the device URL,
 * key alias and PIN. No random source: the device makes the key.
 */
public class HSMKeyGenerationParameters extends RandomParameters
{
    private final String algorithm;
    private final ECDomainParameters domainParameters;
    private String url;
    private String alias;
    private char[] pin;

    public HSMKeyGenerationParameters(String algorithm, ECDomainParameters domainParameters)
    {
        super(null, domainParameters.getOrder().bitLength());
        this.algorithm = algorithm;
        this.domainParameters = domainParameters;
    }

    public String getAlgorithm()
    {
        return algorithm;
    }

    public ECDomainParameters getDomainParameters()
    {
        return domainParameters;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getAlias()
    {
        return alias;
    }

    public void setAlias(String alias)
    {
        this.alias = alias;
    }

    public char[] getPIN()
    {
        return pin;
    }

    public void setPIN(char[] pin)
    {
        this.pin = pin;
    }
}
