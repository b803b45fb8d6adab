package ru.daltevan.crypto.provider.interfaces;

import ru.daltevan.crypto.provider.ECParameterSpec;

/**
 * A GOST R 34.10-2001/2012 elliptic curve key.
 */
public interface ECGOST3410Key
{
    /**
     * Returns the domain parameters of the key.
     */
    public ECParameterSpec getParameters();
}
