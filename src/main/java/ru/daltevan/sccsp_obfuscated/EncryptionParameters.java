/*
 * Bundles inner cipher parameters with a symmetric key and UKM bytes. Gost28147BlockCipher.init
 * takes the key from it and then goes on with the inner parameters. The getters return the same
 * references the constructor was given.
 */
package ru.daltevan.sccsp_obfuscated;

import ru.daltevan.crypto.CipherParameters;
import ru.daltevan.crypto.SymmetricKey;

/**
 * Wraps inner parameters with a cipher key and a UKM.
 */
public class EncryptionParameters implements CipherParameters
{
    private final CipherParameters parameters;
    private final SymmetricKey key;
    private final byte[] ukm;

    public EncryptionParameters(CipherParameters parameters, SymmetricKey key, byte[] ukm)
    {
        this.parameters = parameters;
        this.key = key;
        this.ukm = ukm;
    }

    public CipherParameters getParameters()
    {
        return parameters;
    }

    public SymmetricKey getKey()
    {
        return key;
    }

    public byte[] getUkm()
    {
        return ukm;
    }
}
