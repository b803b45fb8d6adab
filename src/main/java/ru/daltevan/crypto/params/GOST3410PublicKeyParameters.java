package ru.daltevan.crypto.params;

import java.math.BigInteger;

import ru.daltevan.sccsp_obfuscated.GostKeyParameters;
import ru.daltevan.sccsp_obfuscated.GostKeyParameters2;

/**
 * Public key as a BigInteger with GostKeyParameters2. The superclass receives the private flag
 * false.
 */
public class GOST3410PublicKeyParameters extends GostKeyParameters
{
    private BigInteger publicValue;
        
    public GOST3410PublicKeyParameters(BigInteger publicValue, GostKeyParameters2 params) {
        super(false, params);
        this.publicValue = publicValue;
    }

    public BigInteger getPublicValue() {
        return publicValue;
    }
}
