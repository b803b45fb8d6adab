/*
 * Exposes Gost28147Engine through the Mac interface and produces a 4-byte MAC. init unwraps a
 * chain of parameter objects to set the key and S-box. update feeds bytes into the engine's
 * chained IV. doFinal finishes the engine, copies out 4 bytes and resets it for the next message.
 */
package ru.daltevan.sccsp_obfuscated;

import ru.daltevan.crypto.CipherParameters;
import ru.daltevan.crypto.Mac;
import ru.daltevan.crypto.internal.GostKey;
import ru.daltevan.crypto.params.KeyParameter;

public class Gost28147Mac
    implements Mac, Cloneable
{
    private Gost28147Engine engine;

    public Gost28147Mac()
    {
        engine = new Gost28147Engine();
    }

    public Gost28147Mac(String param)
    {
        engine = new Gost28147Engine();
        try
        {
            // param is first tried as a named table in Gost28147EngineBase. Any failure falls back to
            // SBoxes.
            engine.setSbox(Gost28147EngineBase.lookupSbox(param));
        } catch (Exception e) {
            engine.setSbox(SBoxes.getSBox(param));
        }
    }

    public int computeMac(byte buffer[])
        throws IllegalArgumentException, IllegalStateException
    {
        // Runs the whole buffer through the engine in place and returns the engine's result.
        return engine.processInPlace(buffer, 0, buffer.length);
    }

    public final Object clone()
        throws CloneNotSupportedException
    {
        Gost28147Mac mac = new Gost28147Mac();
        // The cloned engine carries the current chained state, so the copy can be finished apart
        // from this MAC.
        mac.engine = (Gost28147Engine)engine.clone();
        return mac;
    }

    public int doFinal(byte macOut[], int outOff)
        throws IllegalArgumentException, IllegalStateException
    {
        // The caller must leave 4 bytes free at outOff; the engine reset afterwards clears
        // syncCounter so a new message can start.
        System.arraycopy(engine.doFinal(), 0, macOut, outOff, 4);
        engine.reset();
        return 4;
    }

    public String getAlgorithmName()
    {
        return "GOST28147MAC";
    }

    public int getMacSize()
    {
        return 4;
    }

    public void init(CipherParameters params)
        throws IllegalArgumentException
    {
        // Walks the chain from the outer wrapper to the inner one; each step sets something and
        // moves on to the wrapped parameters until null is reached. A later key overrides an
        // earlier one: a ParametersWithData around a KeyParameter sets the data key first, then
        // the KeyParameter key replaces it. A null params leaves the engine unchanged.
        while(params != null) 
            if(params instanceof ParametersWithData)
            {
                ParametersWithData p = (ParametersWithData)params;
                engine.setKey(new GostKey(p.getData()));
                params = p.getParameters();
            } else
            if(params instanceof ParametersWithIV)
            {
                ParametersWithIV ivParams = (ParametersWithIV)params;
                // This wrapper's IV slot carries the S-box table, not an initial vector.
                engine.setSbox(ivParams.getIV());
                params = ivParams.getParameters();
            } else
            if(params instanceof EncryptionParameters)
            {
                EncryptionParameters encParams = (EncryptionParameters)params;
                engine.setKey(encParams.getKey());
                params = encParams.getParameters();
            } else
            if(params instanceof KeyParameter)
            {
                KeyParameter keyParam = (KeyParameter)params;
                engine.setKey(new GostKey(keyParam.getKey()));
                // A KeyParameter ends the chain.
                params = null;
            } else
            {
                // Any other parameter type aborts init, but keys or S-boxes already set from
                // earlier in the chain stay set.
                throw new IllegalArgumentException("invalid parameter passed to GOST28147 init - " + params.getClass().getName());
            }
    }

    public void reset()
    {
        engine.reset();
    }

    public int update(byte in)
        throws IllegalStateException
    {
        byte buf[] = {
            in
        };
        // A single byte is wrapped in a one-element array; no output buffer is passed because the
        // MAC only accumulates.
        return engine.processBlocks(buf, 0, null, 0, 1);
    }

    public int update(byte in[], int inOff, int len)
        throws IllegalArgumentException, IllegalStateException
    {
        return engine.processBlocks(in, inOff, null, 0, len);
    }
}
