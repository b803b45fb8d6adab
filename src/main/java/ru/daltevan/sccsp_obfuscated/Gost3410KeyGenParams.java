/*
 * Carries what an elliptic-curve key generation on a token needs. The algorithm name and curve are
 * fixed at construction; module, slot, key name and PIN are filled in later through setters and
 * stay null or zero until set.
 */
package ru.daltevan.sccsp_obfuscated;

import java.security.SecureRandom;

import ru.daltevan.crypto.ecgost3410.ECDomainParameters;

/**
 * Key generation parameters for a PKCS#11 token: the algorithm name, the curve, and the module,
 * slot, key name and PIN of the token.
 */
public class Gost3410KeyGenParams extends RandomParameters
{
    private final String algorithm;
    private final ECDomainParameters domainParameters;
    private String moduleName;
    private int slotNumber;
    private String keyName;
    private char[] pin;

    public Gost3410KeyGenParams(String algorithm, ECDomainParameters domainParameters, SecureRandom random)
    {
        // The strength handed to the parent is the bit length of the curve order, so a 256-bit
        // order gives 256; a null domainParameters fails here with a NullPointerException.
        super(random, domainParameters.getOrder().bitLength());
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

    public String getModuleName()
    {
        return moduleName;
    }

    public void setModuleName(String moduleName)
    {
        this.moduleName = moduleName;
    }

    public int getSlotNumber()
    {
        return slotNumber;
    }

    public void setSlotNumber(int slotNumber)
    {
        this.slotNumber = slotNumber;
    }

    public String getKeyName()
    {
        return keyName;
    }

    public void setKeyName(String keyName)
    {
        this.keyName = keyName;
    }

    public char[] getPin()
    {
        return pin;
    }

    public void setPin(char[] pin)
    {
        // The array is kept by reference, so later changes made by the caller show through getPin.
        this.pin = pin;
    }
}
