package ru.daltevan.crypto.provider.interfaces;

import java.security.PublicKey;

/**
 * A GOST R 34.10-2001/2012 elliptic curve public key.
 */
public interface ECGOST3410PublicKey
    extends ECGOST3410Key, PublicKey
{
}
