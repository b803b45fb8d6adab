package ru.daltevan.crypto.provider.interfaces;

import java.security.PrivateKey;

/**
 * A GOST R 34.10-2001/2012 elliptic curve private key.
 */
public interface ECGOST3410PrivateKey
    extends ECGOST3410Key, PrivateKey
{
    /**
     * Returns the private value as bytes.
     */
    public byte[] getD();
}
