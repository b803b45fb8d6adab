/*
 * Classifies parameter-set and curve OIDs given as dotted strings: parameter sets by their
 * CryptoPro or TC26 arc prefix, curves by looking up the named curve.
 */
package ru.daltevan.sccsp_obfuscated;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;

import ru.daltevan.asn1.gost.ECGOST3410NamedParameters;
import ru.daltevan.asn1.gost.TC26ObjectIdentifiers;
import ru.daltevan.crypto.ecgost3410.ECDomainParameters;

/**
 * Sorts parameter set OIDs into CryptoPro (GOST) sets and other ones.
 */
public class CryptoParamUtils
{
    public static boolean isCryptoProParamSetOID(String oid)
    {
        // The trailing dot means only OIDs strictly below the CryptoPro arc match, not the arc OID
        // itself; a null OID gives false.
        return oid != null && oid.startsWith(CryptoProObjectIdentifiers.GOST_id + ".");
    }

    public static boolean isNonCryptoProKeyParamSetOID(String oid)
    {
        return oid != null && !isCryptoProParamSetOID(oid)
            && !oid.startsWith(TC26ObjectIdentifiers.tc26.getId() + ".");
    }

    public static boolean isNonCryptoProCurveOID(String oid)
    {
        ECDomainParameters params = ECGOST3410NamedParameters.getByOID(new DERObjectIdentifier(oid));
        // An OID with no named curve behind it gives false rather than an exception.
        return params != null && !ECGOST3410NamedParameters.isCryptoPro(params);
    }
}
