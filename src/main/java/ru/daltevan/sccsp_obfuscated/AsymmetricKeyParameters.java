package ru.daltevan.sccsp_obfuscated;

import ru.daltevan.crypto.CipherParameters;

/**
 * Base of the public and private key parameter classes.
 */
public class AsymmetricKeyParameters implements CipherParameters
{
    private boolean privateKey;

    public AsymmetricKeyParameters(boolean isPrivate)
    {
        this.privateKey = isPrivate;
    }

    public boolean isPrivate()
    {
        return privateKey;
    }
}
