/*
 * Exposes a Mac engine through the JCA MacSpi. engineInit hands the key bytes to the engine, the
 * update calls pass straight through, and engineDoFinal returns a buffer of the engine's MAC size.
 * The nested classes fix the engine to GostHMac over the Digest256 or Digest512 variant of
 * Gost3411_2012Digest.
 */
package ru.daltevan.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;

import ru.daltevan.crypto.Mac;
import ru.daltevan.crypto.params.KeyParameter;
import ru.daltevan.sccsp_obfuscated.Gost3411_2012Digest;
import ru.daltevan.sccsp_obfuscated.GostHMac;

/**
 * Adapts a Mac engine to the MacSpi. The raw key bytes come from Key.getEncoded.
 */
public class JCEMac extends MacSpi
{
    private Mac macEngine;

    protected JCEMac(Mac macEngine)
    {
        this.macEngine = macEngine;
    }

    protected void engineInit(Key key, AlgorithmParameterSpec params)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        // A null key is rejected here rather than failing inside getEncoded.
        if (key == null)
        {
            throw new InvalidKeyException("key is null");
        }
        macEngine.init(new KeyParameter(key.getEncoded()));
    }

    protected int engineGetMacLength()
    {
        return macEngine.getMacSize();
    }

    protected void engineReset()
    {
        macEngine.reset();
    }

    protected void engineUpdate(byte input)
    {
        macEngine.update(input);
    }

    protected void engineUpdate(byte[] input, int offset, int len)
    {
        macEngine.update(input, offset, len);
    }

    protected byte[] engineDoFinal()
    {
        // The output length follows the engine, so it changes with the digest chosen by the
        // subclass.
        byte[] out = new byte[engineGetMacLength()];

        macEngine.doFinal(out, 0);
        // Resetting after doFinal leaves the engine ready for a new message under the same key.
        macEngine.reset();

        return out;
    }

    public static class GOSTR3411_2012_256 extends JCEMac
    {
        public GOSTR3411_2012_256()
        {
            super(new GostHMac(new Gost3411_2012Digest.Digest256()));
        }
    }

    public static class GOSTR3411_2012_512 extends JCEMac
    {
        public GOSTR3411_2012_512()
        {
            super(new GostHMac(new Gost3411_2012Digest.Digest512()));
        }
    }
}
