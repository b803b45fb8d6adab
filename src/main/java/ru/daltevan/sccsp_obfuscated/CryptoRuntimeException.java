package ru.daltevan.sccsp_obfuscated;

/**
 * Unchecked exception that carries only a text description of the failure.
 */
public class CryptoRuntimeException
        extends RuntimeException
{
    public CryptoRuntimeException(String errorDescription)
    {
        super(errorDescription);
    }
}
