/*
 * Base for GOST R 34.10 elliptic-curve key parameters: it passes the private flag up to
 * AsymmetricKeyParameters and holds the EC domain parameters that every subclass shares.
 */
package ru.daltevan.crypto.params;

import ru.daltevan.asn1.gost.ECGOST3410NamedParameters;
import ru.daltevan.crypto.ecgost3410.ECDomainParameters;
import ru.daltevan.sccsp_obfuscated.AsymmetricKeyParameters;

public class ECGOST3410KeyParameters extends AsymmetricKeyParameters
{
    ECDomainParameters domainParameters;
    
    protected ECGOST3410KeyParameters(boolean isPrivate, ECDomainParameters domainParameters)
    {
        super(isPrivate);
        this.domainParameters = domainParameters;
    }

    public ECDomainParameters getDomainParameters() 
    {
        return domainParameters;
    }
    
    public boolean isCryptoPro()
    {
        // The decision is made entirely by ECGOST3410NamedParameters from the stored domain
        // parameters.
        return ECGOST3410NamedParameters.isCryptoPro(domainParameters);
    }
}
