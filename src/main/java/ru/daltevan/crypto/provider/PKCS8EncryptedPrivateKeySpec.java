package ru.daltevan.crypto.provider;

import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * A PKCS#8 encoding, plain or password encrypted, with the alias, password and random the
 * "PKCS#8" key factory needs to open it.
 */
public class PKCS8EncryptedPrivateKeySpec extends PKCS8EncodedKeySpec
{
    private String alias;
    private char[] password;
    private SecureRandom random;

    public PKCS8EncryptedPrivateKeySpec(byte[] encoded)
    {
        super(encoded);
    }

    public String getAlias()
    {
        return alias;
    }

    public char[] getPassword()
    {
        return password;
    }

    public SecureRandom getSecureRandom()
    {
        return random;
    }

    public void setAlias(String alias)
    {
        this.alias = alias;
    }

    public void setPassword(char[] password)
    {
        this.password = password;
    }

    public void setSecureRandom(SecureRandom random)
    {
        this.random = random;
    }
}
