/*
 * Kuznyechik counter mode with an ACPKM mesh, configured through a chain of CipherParameters. init
 * reads the section size, macBits, IV and key from that chain. It then builds a fresh
 * CtrModeCipher with macBits as its bit width, attaches the mesh and keys it. processBlock streams
 * bytes through that cipher, and reset rekeys it with the stored key and IV, restarting the
 * counter.
 */
package ru.daltevan.sccsp_obfuscated;

import ru.daltevan.crypto.CipherParameters;
import ru.daltevan.crypto.internal.KuznyechikKey;
import ru.daltevan.crypto.params.KeyParameter;

public class KuznyechikCtrEngine
        implements ModeCipher
{
    private int macBits;
    private byte[] iv;

    private CtrModeBase cipher;

    private KuznyechikKey key;

    private boolean forEncryption;

    private int sectionSize;


    public KuznyechikCtrEngine()
    {
        // Defaults are 128 bits (the whole 16-byte block) and a 32768 section size. init
        // overwrites a value only when the chain carries one, so a setting from an earlier init
        // persists.
        this.macBits = 128;

        this.sectionSize = 32768;

        this.key = null;

        this.iv = null;
    }


    @Override
    public void init(final boolean forEncryption, final CipherParameters params)
        throws IllegalArgumentException
    {
        this.forEncryption = forEncryption;

        // Wrappers may appear in any order; a KeyParameter ends the walk and any other type is
        // rejected. The IV is cloned, so later changes to the caller's array have no effect.
        for (CipherParameters p = params; p != null;)
            if (p instanceof SectionSizeParameters)
            {
                final SectionSizeParameters s = (SectionSizeParameters) p;

                this.sectionSize = s.getSectionSize();

                p = s.getParameters();
            }
            else if (p instanceof CipherParametersWrapper)
            {
                final CipherParametersWrapper cp = (CipherParametersWrapper) p;

                this.macBits = cp.getVariant();

                p = cp.getParameters();
            }
            else if (p instanceof ParametersWithData)
            {
                final ParametersWithData dataParams = (ParametersWithData) p;

                this.iv = dataParams.getData().clone();

                p = dataParams.getParameters();
            }
            else if (p instanceof KeyParameter)
            {
                final KeyParameter keyParams = (KeyParameter) p;

                this.key = new KuznyechikKey(keyParams.getKey());

                p = null;
            }
            else
                throw new IllegalArgumentException("invalid parameter passed to Kuznyechik init: " +
                    p.getClass().getName());

        this.cipher = new CtrModeBase.CtrModeCipher(CipherFactory.createCipher("Kuznyechik"),
                this.macBits);

        // The mesh is attached before init. init then requires an 8-byte IV and throws
        // NullPointerException if none was given.
        this.cipher.setMeshing(AcpkmCipherFactory.create("ACPKM-CTR-Kuznyechik", this.sectionSize));

        this.cipher.init(this.key, this.iv, forEncryption);
    }


    @Override
    public void processBlock(final byte[] in, final int inOff, final int len, final byte[] out,
                             final int outOff)
        throws IllegalArgumentException
    {
        this.cipher.processBytes(in, inOff, out, outOff, len);
    }


    @Override
    protected void finalize()
        throws Throwable
    {
        // Destroys the stored key when the object is collected.
        if (this.key != null)
            this.key.destroy();

        super.finalize();
    }


    @Override
    public void reset()
    {
        this.cipher.init(this.key, this.iv, this.forEncryption);
    }
}
