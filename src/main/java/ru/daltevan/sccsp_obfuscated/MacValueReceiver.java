package ru.daltevan.sccsp_obfuscated;

/**
 * A stream that takes the MAC computed over the data read through it.
 */
public interface MacValueReceiver
{
    void setMacValue(byte[] macValue);
}
