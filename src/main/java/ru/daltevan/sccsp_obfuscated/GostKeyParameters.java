/*
 * Pairs the private-or-public flag held by the superclass with a set of domain parameters, and
 * reports whether their prime, subgroup order and generator form a CryptoPro set.
 */
package ru.daltevan.sccsp_obfuscated;

import ru.daltevan.asn1.gost.GOST3410NamedParameters;

public class GostKeyParameters extends AsymmetricKeyParameters
{
    private Gost3410DomainParameters domainParameters;

    public GostKeyParameters(
        boolean                             isPrivate,
        Gost3410DomainParameters    domainParameters)
    {
        super(isPrivate);

        this.domainParameters = domainParameters;
    }

    public Gost3410DomainParameters getDomainParameters()
    {
        return domainParameters;
    }
    
    public boolean isCryptoProParameters() {
    	// The constructor stores null unchecked, so this call then throws NullPointerException.
    	return GOST3410NamedParameters.isCryptoPro(domainParameters.getPrime(), domainParameters.getSubgroupOrder(), domainParameters.getGenerator());
    }
}
