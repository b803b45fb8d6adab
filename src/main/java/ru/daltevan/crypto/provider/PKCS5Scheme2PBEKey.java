package ru.daltevan.crypto.provider;

import ru.daltevan.asn1.gost.TC26ObjectIdentifiers;
import ru.daltevan.crypto.generators.PKCS5S2ParametersGenerator;
import ru.daltevan.crypto.params.KeyParameter;
import ru.daltevan.sccsp_obfuscated.Gost3411_2012Digest;
import ru.daltevan.sccsp_obfuscated.PbeParametersGenerator;

/**
 * PKCS#5 scheme 2 (PBKDF2) password key. The 256-bit key is derived per cipher OID: the GOST R
 * 34.12-2015 CTR-ACPKM ciphers use HMAC GOST R 34.11-2012-512 as PRF, any other OID HMAC GOST R
 * 34.11-94.
 */
public class PKCS5Scheme2PBEKey
    extends CMSPBEKey
{
    public PKCS5Scheme2PBEKey(
        char[]  password,
        byte[]  salt,
        int     iterationCount)
    {
        super(password, salt, iterationCount);
    }

    public byte[] getEncoded(
        String  oid)
    {
        PKCS5S2ParametersGenerator gen;

        if (oid.equals(TC26ObjectIdentifiers.tc26_gostr3412_2015_kuznyechik_ctracpkm.getId())
            || oid.equals(TC26ObjectIdentifiers.tc26_gostr3412_2015_magma_ctracpkm.getId()))
        {
            gen = new PKCS5S2ParametersGenerator(new Gost3411_2012Digest.Digest512());
        }
        else
        {
            gen = new PKCS5S2ParametersGenerator();
        }
        gen.init(PbeParametersGenerator.toUtf8Bytes(this.getPassword()), this.getSalt(), this.getIterationCount());

        return ((KeyParameter)gen.generateDerivedKey(256)).getKey();
    }
}
