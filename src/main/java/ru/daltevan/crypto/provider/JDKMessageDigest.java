/*
 * Exposes GOST R 34.11-94, GOST R 34.11-2012 (256- and 512-bit) and a pass-through digest through
 * the JCA MessageDigest interface by forwarding every engine call to a wrapped Digest. The JCA
 * name comes from that digest's algorithm name, and each concrete subclass chooses the digest, or
 * for GOST R 34.11-94 the S-box set name passed to it. Cloning replaces the engine field, which a
 * plain shallow clone would leave shared between original and copy.
 */
package ru.daltevan.crypto.provider;

import java.security.MessageDigest;

import ru.daltevan.sccsp_obfuscated.Digest;
import ru.daltevan.sccsp_obfuscated.DummyDigest;
import ru.daltevan.sccsp_obfuscated.Gost3411Digest;
import ru.daltevan.sccsp_obfuscated.Gost3411_2012Digest;
import ru.daltevan.util.Util;

public abstract class JDKMessageDigest extends MessageDigest
{
    Digest engine;
    /**
     * Only Gost3411CP sets this, so only its output is passed through Util.invert before being
     * returned.
     */
    boolean invertOutput = false;

    protected JDKMessageDigest(
            Digest engine)
    {
        super(engine.getAlgorithmName());

        this.engine = engine;
    }

    public byte[] engineDigest()
    {
        // The output buffer is sized from the engine, so each subclass returns a hash of its own
        // digest's length.
        byte[] hash = new byte[engine.getDigestSize()];

        engine.doFinal(hash, 0);
        if(invertOutput)
            Util.invert(hash);
        // Resetting after doFinal lets the same object start a new hash with the next update
        // without an explicit reset call.
        engine.reset();

        return hash;
    }

    public void engineReset()
    {
        engine.reset();
    }

    public void engineUpdate(
            byte input)
    {
        engine.update(input);
    }

    public void engineUpdate(
            byte[] input,
            int offset,
            int len)
    {
        engine.update(input, offset, len);
    }

    public static class Gost3411Default extends JDKMessageDigest.Gost3411
    {
        public Gost3411Default() {
            super("D-DEFAULT");
        }
    }

    public static class Gost3411Test extends JDKMessageDigest.Gost3411
    {
        public Gost3411Test()
        {
            super("D-TEST");
        }
    }

    public static class Gost3411CP extends JDKMessageDigest.Gost3411
    {
        public Gost3411CP()
        {
            super("D-A");
            invertOutput = true;
        }
    }

    private static abstract class Gost3411 extends JDKMessageDigest implements Cloneable
    {
        Gost3411(String sboxDefName)
        {
            super(new Gost3411Digest(sboxDefName));
        }

        /**
         * A shallow clone would share one engine between original and copy, so the copy gets a new
         * Gost3411Digest built from the current engine.
         */
        public final Object clone()
                throws CloneNotSupportedException
        {
            Gost3411 d = (Gost3411)super.clone();
            d.engine = new Gost3411Digest((Gost3411Digest)this.engine);

            return d;
        }
    }

    public static class GOSTR3411_2012_512 extends JDKMessageDigest implements Cloneable
    {
        public GOSTR3411_2012_512()
        {
            super(new Gost3411_2012Digest.Digest512());
        }

        public final Object clone()
                throws CloneNotSupportedException
        {
            GOSTR3411_2012_512 d = (GOSTR3411_2012_512)super.clone();
            d.engine = new Gost3411_2012Digest((Gost3411_2012Digest)this.engine);

            return d;
        }
    }

    public static class GOSTR3411_2012_256 extends JDKMessageDigest implements Cloneable
    {
        public GOSTR3411_2012_256()
        {
            super(new Gost3411_2012Digest.Digest256());
        }

        public final Object clone()
                throws CloneNotSupportedException
        {
            GOSTR3411_2012_256 d = (GOSTR3411_2012_256)super.clone();
            d.engine = new Gost3411_2012Digest((Gost3411_2012Digest)this.engine);

            return d;
        }
    }

    public static class NULL extends JDKMessageDigest implements Cloneable
    {
        public NULL()
        {
            super(new DummyDigest());
        }

        public final Object clone()
                throws CloneNotSupportedException
        {
            NULL d = (NULL)super.clone();
            // This digest is duplicated through its own clone method rather than a constructor, so
            // the copy still receives its own engine object.
            d.engine = (Digest)this.engine.clone();

            return d;
        }
    }
}
