/*
 * Publishes two static tables, filled once when the class loads. One maps each OID to a JCA
 * signature name; the other is the set of OIDs whose AlgorithmIdentifier has no parameters.
 * Callers look entries up by OID equality, and get returns null for an OID that is not in the map.
 */
package ru.daltevan.sccsp_obfuscated;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ru.daltevan.asn1.gost.DalteVanObjectIdentifiers;
import ru.daltevan.asn1.gost.TC26ObjectIdentifiers;

/**
 * Signature algorithm OIDs: the JCA name each is registered under, and those whose
 * AlgorithmIdentifier carries no parameters field (the GOST ones, RFC 4491 and RFC 9215).
 */
public class SignatureAlgorithms
{
    public static final Map<DERObjectIdentifier, String> algorithmNames = new HashMap<DERObjectIdentifier, String>();
    public static final Set<DERObjectIdentifier> noParamsOids = new HashSet<DERObjectIdentifier>();

    static
    {
        algorithmNames.put(TC26ObjectIdentifiers.tc26_signwithdigest_gost3410_2012_256, "GOSTR3411-2012-256withGOSTR3410-2012-256");
        algorithmNames.put(TC26ObjectIdentifiers.tc26_signwithdigest_gost3410_2012_512, "GOSTR3411-2012-512withGOSTR3410-2012-512");
        // Two different OID constants map to the same name, so a lookup from name back to OID is
        // not one-to-one.
        algorithmNames.put(CryptoProObjectIdentifiers.gostR3411_94_with_gostR3410_2001, "GOST3411withECGOST3410");
        algorithmNames.put(DalteVanObjectIdentifiers.gostR3411_94_with_gostR3410_2001, "GOST3411withECGOST3410");
        // The RSA entry has a name but is left out of noParamsOids, so it is the only mapped OID
        // treated as carrying parameters.
        algorithmNames.put(PKCSObjectIdentifiers.sha256WithRSAEncryption, "SHA256withRSA");

        noParamsOids.add(TC26ObjectIdentifiers.tc26_signwithdigest_gost3410_2012_256);
        noParamsOids.add(TC26ObjectIdentifiers.tc26_signwithdigest_gost3410_2012_512);
        noParamsOids.add(CryptoProObjectIdentifiers.gostR3411_94_with_gostR3410_2001);
        noParamsOids.add(DalteVanObjectIdentifiers.gostR3411_94_with_gostR3410_2001);
    }
}
