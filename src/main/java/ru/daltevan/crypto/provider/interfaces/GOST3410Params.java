/*
 * Read access to a GOST R 34.10-94 key's parameter set OIDs for the public key, digest and
 * encryption, its name, its resolved public key parameters and a CryptoPro flag.
 */
package ru.daltevan.crypto.provider.interfaces;

import ru.daltevan.crypto.provider.GOST3410PublicKeyParameterSetSpec;

/**
 * Parameters of a GOST R 34.10-94 key.
 */
public interface GOST3410Params
{
    public String getPublicKeyParamSetOID();

    public String getDigestParamSetOID();

    public String getEncryptionParamSetOID();

    public String getName();

    public GOST3410PublicKeyParameterSetSpec getPublicKeyParameters();

    public boolean isCryptoPro();
}
