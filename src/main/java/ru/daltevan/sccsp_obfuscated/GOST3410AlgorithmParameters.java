package ru.daltevan.sccsp_obfuscated;

import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.x9.X962Parameters;

/**
 * The parameters field of a GOST R 34.10 key algorithm: a named curve OID, explicit curve
 * parameters or NULL.
 */
public class GOST3410AlgorithmParameters extends X962Parameters
{
    public GOST3410AlgorithmParameters(DERObject obj)
    {
        super(obj);
    }
}
