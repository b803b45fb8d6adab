package ru.daltevan.sccsp_obfuscated;

import ru.daltevan.crypto.CipherParameters;

/**
 * Pairs cipher parameters with the ACPKM section size (in bits) that the CTR-ACPKM modes read.
 */
public class SectionSizeParameters implements CipherParameters
{
    private final CipherParameters parameters;
    private final int sectionSize;

    public SectionSizeParameters(CipherParameters parameters, int sectionSize)
    {
        this.parameters = parameters;
        this.sectionSize = sectionSize;
    }

    public CipherParameters getParameters()
    {
        return parameters;
    }

    public int getSectionSize()
    {
        return sectionSize;
    }
}
