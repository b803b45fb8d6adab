package ru.daltevan.crypto.provider.interfaces;

/**
 * A GOST R 34.10-94 key.
 */
public interface GOST3410Key
{
    public GOST3410Params getParameters();
}
