/*
 * Carries settings for GOST 34.13 cipher modes: an optional initial vector and four integers s, m,
 * n and t. The nested subclasses fill only the fields their mode takes and pass zero for the rest.
 * The IV is cloned on construction, and a null IV stays null, as the MAC variants pass.
 */
package ru.daltevan.crypto.provider;

import java.security.spec.AlgorithmParameterSpec;

public class GOST3413ParameterSpec
    implements AlgorithmParameterSpec
{
    private byte[] iv;
    private final int n;
    private final int s;
    private final int t;
    private final int m;

    public GOST3413ParameterSpec(byte[] iv, int s, int m, int n, int t)
    {
        if (iv != null)
        {
            this.iv = iv.clone();
        }
        this.s = s;
        this.m = m;
        this.n = n;
        this.t = t;
    }
    
    public byte[] getIv()
    {
        return iv;
    }

    public int getM()
    {
        return m;
    }

    public int getN()
    {
        return n;
    }

    public int getS()
    {
        return s;
    }

    public int getT()
    {
        return t;
    }

    /**
     * Counter mode with ACPKM takes an IV, s and n; m and t are fixed at zero.
     */
    public static class CTR_ACPKM extends GOST3413ParameterSpec
    {
        public CTR_ACPKM(byte[] iv, int s, int n)
        {
            super(iv, s, 0, n, 0);
        }
    }
    
    /**
     * No IV is set, so getIv returns null; only s is nonzero.
     */
    public static class OMAC extends GOST3413ParameterSpec
    {
        public OMAC(int s)
        {
            super(null, s, 0, 0, 0);
        }
    }

    /**
     * Like OMAC there is no IV; s, n and t are kept and m is zero.
     */
    public static class OMAC_ACPKM extends GOST3413ParameterSpec
    {
        public OMAC_ACPKM(int s, int n, int t)
        {
            super(null, s, 0, n, t);
        }
    }

}
