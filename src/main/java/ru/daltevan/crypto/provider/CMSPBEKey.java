/*
 * Holds a password, salt and iteration count as a PBEKey that reports algorithm PKCS5S2 and format
 * RAW. Subclasses supply the encoding through getEncoded(String), since the no-argument getEncoded
 * returns null.
 */
package ru.daltevan.crypto.provider;

import javax.crypto.interfaces.PBEKey;

public abstract class CMSPBEKey
    implements PBEKey
{
    private char[] password;
    private byte[] salt;
    private int    iterationCount;

    public CMSPBEKey(
        char[]       password,
        byte[]       salt,
        int          iterationCount)
    {
        // The arrays are kept by reference, not copied.
        this.password = password;
        this.salt = salt;
        this.iterationCount = iterationCount;
    }

    public String getAlgorithm()
    {
        return "PKCS5S2";
    }

    public String getFormat()
    {
        return "RAW";
    }

    public byte[] getEncoded()
    {
        return null;
    }
    
    public abstract byte[] getEncoded(String oid);

    public int getIterationCount()
    {
        return iterationCount;
    }

    public char[] getPassword()
    {
        return password;
    }

    public byte[] getSalt()
    {
        return salt;
    }
}
