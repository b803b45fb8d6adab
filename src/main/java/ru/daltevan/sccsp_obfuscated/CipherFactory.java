/*
 * Maps an algorithm name, ignoring case, to a new Kuznyechik or MagmaEngine instance. A null name
 * gives NullPointerException and any other name IllegalArgumentException.
 */
package ru.daltevan.sccsp_obfuscated;

public class CipherFactory
{
    public static BlockCipherEngine createCipher(final String algorithm)
    {
        if (algorithm == null)
            throw new NullPointerException();

        if (algorithm.equalsIgnoreCase("Kuznyechik"))
            return new Kuznyechik();

        if (algorithm.equalsIgnoreCase("Magma"))
            return new MagmaEngine();

        throw new IllegalArgumentException("unknown algorithm: " + algorithm);
    }
}
