package ru.daltevan.sccsp_obfuscated;

import ru.daltevan.crypto.SymmetricKey;

/**
 * Derives a cipher key of the named algorithm from a shared secret.
 */
public interface SecretKeyDerivator
{
    SymmetricKey deriveKey(SharedSecret secret, String algorithm);
}
