package ru.daltevan.crypto.provider.interfaces;

import java.security.PrivateKey;

/**
 * A GOST R 34.10-94 private key.
 */
public interface GOST3410PrivateKey
    extends GOST3410Key, PrivateKey
{
}
