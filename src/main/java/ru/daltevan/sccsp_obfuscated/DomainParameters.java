package ru.daltevan.sccsp_obfuscated;

import java.math.BigInteger;

import ru.daltevan.crypto.CipherParameters;

/**
 * The field bitLength holds the modulus and is returned by getModulus. The int g is kept in
 * bitLength2 and returned by getBitLength.
 */
public class DomainParameters
         implements CipherParameters
{    
    private BigInteger    order;
    
    private BigInteger    bitLength;
    private int bitLength2;

    private BigInteger    subgroupFactor;

    public DomainParameters(
        BigInteger modulus,
        BigInteger order, 
        int g)
    {
        
        this.order = order;
        this.bitLength = modulus;      
        this.bitLength2 = g;
    }

    public BigInteger getOrder()
    {
        return order;
    }

    public int getBitLength()
    {
        return bitLength2;
    }

    public BigInteger getModulus()
    {
        return bitLength;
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
        // A null argument fails instanceof and returns false.
        if (!(o instanceof DomainParameters))
        {
            return false;
        }

        DomainParameters pm = (DomainParameters)o;

        this.getValidation();
        pm.getValidation();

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

        // Equal only when the int value, the modulus and the order all match.
        return (this.bitLength2 == pm.getBitLength()) && pm.getModulus().equals(this.bitLength) && pm.getOrder().equals(this.order);
    }

    @Override
    public int hashCode()
    {
        int result = bitLength2;
        result = 31 * result + (bitLength != null ? bitLength.hashCode() : 0);
        result = 31 * result + (order != null ? order.hashCode() : 0);
        result = 31 * result + (subgroupFactor != null ? subgroupFactor.hashCode() : 0);
        return result;
    }
}
