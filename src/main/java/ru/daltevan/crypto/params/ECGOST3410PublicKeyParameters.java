/*
 * Pairs a public EC point with its domain parameters and passes false as the private flag to
 * ECGOST3410KeyParameters, so the base marks the key as public.
 */
package ru.daltevan.crypto.params;

import ru.daltevan.crypto.ecgost3410.ECDomainParameters;
import ru.daltevan.crypto.ecgost3410.ECPoint;

public class ECGOST3410PublicKeyParameters extends ECGOST3410KeyParameters
{
    ECPoint publicPoint;
        
    public ECGOST3410PublicKeyParameters(ECPoint publicPoint, ECDomainParameters params)
    {
        super(false, params);
        this.publicPoint = publicPoint;
    }

    public ECPoint getPublicPoint()
    {
        return publicPoint;
    }
}
