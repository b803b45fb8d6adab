package ru.daltevan.sccsp_obfuscated;

import javax.crypto.Cipher;

/**
 * The content cipher of a decrypted enveloped message and the MAC computed over its content
 * (null when none).
 */
public class CipherContext
{
    private Cipher cipher;
    private byte[] mac;

    public CipherContext(Cipher cipher, byte[] mac)
    {
        this.cipher = cipher;
        this.mac = mac;
    }

    public Cipher getCipher()
    {
        return cipher;
    }

    public byte[] getMac()
    {
        return mac;
    }
}
