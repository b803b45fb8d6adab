package ru.daltevan.sccsp_obfuscated;

/**
 * GOST 28147-89 key wrap without diversification (RFC 4357, 6.1) on a named S-box.
 */
public class GOST28147Wrap2KeyWrapper extends GOST28147KeyWrapper
{
    public GOST28147Wrap2KeyWrapper(final String sboxName)
    {
        super("GOST28147WRAP2", sboxName, false);
    }
}
