/*
 * Pairs cipher parameters with its own copy of a byte range, so a value such as an IV can travel
 * as one layer of nested parameters. getData returns that stored array itself.
 */
package ru.daltevan.sccsp_obfuscated;

import ru.daltevan.crypto.CipherParameters;

public class ParametersWithData
        implements CipherParameters
{
    private byte[] data;
    private CipherParameters parameters;

    public ParametersWithData(CipherParameters parameters, byte[] data)
    {
        this(parameters, data, 0, data.length);
    }

    public ParametersWithData(CipherParameters parameters, byte[] data, int off, int len)
    {
        this.data = new byte[len];
        this.parameters = parameters;
        System.arraycopy(data, off, this.data, 0, len);
    }

    public byte[] getData()
    {
        return data;
    }

    public CipherParameters getParameters()
    {
        return parameters;
    }
}
