package ru.daltevan.crypto.params;

import java.math.BigInteger;

import ru.daltevan.sccsp_obfuscated.GostKeyParameters;
import ru.daltevan.sccsp_obfuscated.Gost3410DomainParameters;

/**
 * Public key as a BigInteger with Gost3410DomainParameters. The superclass receives the private flag
 * false.
 */
public class GOST3410PublicKeyParameters extends GostKeyParameters
{
    private BigInteger publicValue;
        
    public GOST3410PublicKeyParameters(BigInteger publicValue, Gost3410DomainParameters params) {
        super(false, params);
        this.publicValue = publicValue;
    }

    public BigInteger getPublicValue() {
        return publicValue;
    }
}
