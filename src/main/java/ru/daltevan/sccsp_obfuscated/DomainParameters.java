/*
 * Holds a modulus, a generator, a private value length and an optional subgroup factor, and
 * defines value equality over all four. equals counts two null subgroup factors as a match and
 * otherwise compares them with equals before it checks the other three fields. hashCode mixes the
 * same four fields, so objects that compare equal also hash alike.
 */
package ru.daltevan.sccsp_obfuscated;

import java.math.BigInteger;

import ru.daltevan.crypto.CipherParameters;

/**
 * Diffie-Hellman domain parameters: the prime modulus p, the generator g and the private value
 * length in bits.
 */
public class DomainParameters
         implements CipherParameters
{    
    private BigInteger    generator;
    
    private BigInteger    modulus;
    private int privateValueLength;

    private BigInteger    subgroupFactor;

    /**
     * Stores the references exactly as given, without checking them; the subgroup factor is not
     * set here.
     */
    public DomainParameters(
        BigInteger modulus,
        BigInteger generator, 
        int privateValueLength)
    {
        
        this.generator = generator;
        this.modulus = modulus;      
        this.privateValueLength = privateValueLength;
    }

    public BigInteger getGenerator()
    {
        return generator;
    }

    public int getPrivateValueLength()
    {
        return privateValueLength;
    }

    public BigInteger getModulus()
    {
        return modulus;
    }

    
    public BigInteger getSubgroupFactor()
    {
        return subgroupFactor;
    }


    public UnusedMarker getValidation() { return null; }

    @Override
    public boolean equals(
        Object o)
    {
        if (!(o instanceof DomainParameters))
        {
            return false;
        }

        DomainParameters pm = (DomainParameters)o;

        this.getValidation();
        pm.getValidation();

        // A null factor on one side matches only a null factor on the other side.
        if (this.getSubgroupFactor() != null)
        {
            if (!this.getSubgroupFactor().equals(pm.getSubgroupFactor()))
            {
                return false;
            }
        }
        else
        {
            if (pm.getSubgroupFactor() != null)
            {
                return false;
            }
        }

        // Equal only when the private value length, the modulus and the generator all match.
        return (this.privateValueLength == pm.getPrivateValueLength()) && pm.getModulus().equals(this.modulus) && pm.getGenerator().equals(this.generator);
    }

    @Override
    public int hashCode()
    {
        // Each step multiplies by 31 and adds the next field's hash, with 0 for a null field, in
        // the order modulus, generator, subgroup factor.
        int result = privateValueLength;
        result = 31 * result + (modulus != null ? modulus.hashCode() : 0);
        result = 31 * result + (generator != null ? generator.hashCode() : 0);
        result = 31 * result + (subgroupFactor != null ? subgroupFactor.hashCode() : 0);
        return result;
    }
}
