/*
 * Digest adapter over GostHashDigest that reports 32-byte results. Each constructor prepares the
 * hash state with an S-box, and update, doFinal and reset forward to that state.
 */
package ru.daltevan.sccsp_obfuscated;

public class Gost3411Digest implements Digest, Cloneable
{
    private GostHashDigest state;


    public Gost3411Digest()
    {
        this.state = new GostHashDigest();

        // The default uses the "D-DEFAULT" table from Gost28147EngineBase; the named constructor
        // looks tables up in SBoxes.
        this.state.initWithKey(Gost28147EngineBase.lookupSbox("D-DEFAULT"));
    }


    public Gost3411Digest(final String sBoxName)
    {
        this.state = new GostHashDigest();

        // Lookup of the named table, including an unknown name, is left to SBoxes.getSBox.
        this.state.initWithKey(SBoxes.getSBox(sBoxName));
    }


    /**
     * Builds its state from the other digest's state object; clone returns a digest made this way.
     */
    public Gost3411Digest(final Gost3411Digest p)
    {
        this.state = new GostHashDigest(p.state);
    }


    @Override
    public int getDigestSize()
    {
        return 32;
    }


    @Override
    public final Object clone()
            throws CloneNotSupportedException
    {
        return new Gost3411Digest(this);
    }


    /**
     * Writes the hash into out at outOff and reports the fixed 32-byte size.
     */
    @Override
    public int doFinal(final byte[] out, final int outOff)
    {
        this.state.doFinal(out, outOff);

        return 32;
    }


    @Override
    public String getAlgorithmName()
    {
        return "GOST3411";
    }


    @Override
    public void reset()
    {
        this.state.reset();
    }


    @Override
    public void update(final byte in)
    {
        this.state.updateByte(in);
    }


    @Override
    public void update(final byte[] in, final int inOff, final int len)
    {
        this.state.update(in, inOff, len);
    }
}
