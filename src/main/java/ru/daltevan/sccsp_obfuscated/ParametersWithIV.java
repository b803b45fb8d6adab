package ru.daltevan.sccsp_obfuscated;

import ru.daltevan.crypto.CipherParameters;

/**
 * a block cipher parameters with an IV associated to the parameters of
 * the underlying cipher passed in.
 */
public class ParametersWithIV implements CipherParameters
{
    /**
     * One wrapper layer: an IV around the parameters of the underlying cipher.
     */
    private CipherParameters	parameters;
    private byte[]				iv;

    public ParametersWithIV(
        CipherParameters	parameters,
        byte[]				iv)
    {
        this.parameters = parameters;
        // The IV array is kept as given, not copied, so later changes by the caller are visible
        // through getIV.
        this.iv = iv;
    }

    public CipherParameters getParameters()
    {
        return parameters;
    }

    public byte[] getIV()
    {
        return iv;
    }
}
