/*
 * Adapts a Gost3411Engine to the Digest interface, fixing the output size and algorithm name at
 * construction. The nested Digest256 and Digest512 classes select 256 or 512, plus an optional
 * useSSE flag that is passed to the engine's init. The public no-argument constructor gives the
 * 256 variant. update calls feed the engine, and doFinal copies the engine's digest into the
 * caller's array.
 */
package ru.daltevan.sccsp_obfuscated;

public class Gost3411_2012Digest implements Digest, Cloneable {

    public final static class Digest256 extends Gost3411_2012Digest {
        public Digest256() {
            super(256, "GOSTR3411-2012-256");
        }
        public Digest256(boolean useSSE) {
            super(256, "GOSTR3411-2012-256", useSSE);
        }
    }

    public final static class Digest512 extends Gost3411_2012Digest {
        public Digest512() {
            super(512, "GOSTR3411-2012-512");
        }
        public Digest512(boolean useSSE) {
            super(512, "GOSTR3411-2012-512", useSSE);
        }
    }

    private String algorithmName;
    private Gost3411Engine engine;

    public Gost3411_2012Digest() {
        this(256, "GOSTR3411-2012-256");
    }

    /**
     * Each size-and-name constructor initialises the engine before returning, so a new digest is
     * ready for update.
     */
    private Gost3411_2012Digest(int digestSize, String algorithmName) {
        this.algorithmName = algorithmName;
        this.engine = new Gost3411Engine(digestSize);
        this.engine.init();
    }

    private Gost3411_2012Digest(int digestSize, String algorithmName, boolean useSSE) {
        this.algorithmName = algorithmName;
        this.engine = new Gost3411Engine(digestSize);
        this.engine.init(useSSE);
    }

    /**
     * Builds the new engine from t.engine rather than calling init, so no reset happens here.
     */
    public Gost3411_2012Digest(Gost3411_2012Digest t) {
        this.engine = new Gost3411Engine(t.engine);
        this.algorithmName = t.algorithmName;
    }

    @Override
    public int getDigestSize() {
        return engine.getSize();
    }

    /**
     * Always returns the base class, so cloning a Digest256 gives a Gost3411_2012Digest with the
     * same name and engine, not a Digest256 instance.
     */
    @Override
    public final Object clone() throws CloneNotSupportedException {
        return new Gost3411_2012Digest(this);
    }

    @Override
    public int doFinal(byte[] out, int outOff) {
        byte[] digest = engine.digest();
        // out needs digest.length bytes free from outOff.
        System.arraycopy(digest, 0, out, outOff, digest.length);
        return digest.length;
    }

    @Override
    public String getAlgorithmName() {
        return algorithmName;
    }

    @Override
    public void reset() {
        // Uses the no-argument init, so a digest built with useSSE is reset without passing that
        // flag.
        engine.init();
    }

    @Override
    public void update(byte in) {
        byte[] b = {in};
        engine.update(b);
        // Clears the temporary copy of the input byte once the engine has it.
        b[0] = 0;
    }

    @Override
    public void update(byte[] in, int inOff, int len) {
        engine.update(in, inOff, len);
    }
}
