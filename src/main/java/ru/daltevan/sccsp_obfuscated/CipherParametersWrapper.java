/*
 * Holds a set of cipher parameters together with two integers, a variant and flags, fixed at
 * construction; only the parameters and the variant can be read back.
 */
package ru.daltevan.sccsp_obfuscated;

import ru.daltevan.crypto.CipherParameters;

public class CipherParametersWrapper implements CipherParameters
{
    private final CipherParameters parameters;
    private final int variant;
    private final int flags;
    public CipherParametersWrapper(CipherParameters parameters, int variant, int flags)
    {
        this.parameters = parameters;
        this.variant = variant;
        this.flags = flags;
    }
    public CipherParameters getParameters()
    {
        return parameters;
    }
    public int getVariant() {
        return variant;
    }
}
