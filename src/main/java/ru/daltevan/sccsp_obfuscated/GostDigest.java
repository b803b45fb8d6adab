/*
 * Selects a GOST hash implementation by algorithm name and exposes it through one
 * update/digest/init/destroy contract. The create factory maps each of four exact, case-sensitive
 * names to one of two private adapters: the 94 names go to NamedGostDigest with a parameter-set
 * string, and the 2012 names go to Gost2012Digest with an output size in bits. Any other name
 * throws IllegalArgumentException, and a null name throws NullPointerException from equals.
 */
package ru.daltevan.sccsp_obfuscated;

public abstract class GostDigest {
    public static GostDigest create(String algOid) {
        if (algOid.equals("GOSTR3411-94"))
            return new NamedGostDigest("D-DEFAULT");
        else if (algOid.equals("GOSTR3411-94-CP"))
            return new NamedGostDigest("D-A");
        else if (algOid.equals("GOSTR3411-2012-256"))
            return new Gost2012Digest(256);
        else if (algOid.equals("GOSTR3411-2012-512"))
            return new Gost2012Digest(512);
        else
            throw new IllegalArgumentException("unknown or unsupported digest algorithm: " + algOid);
    }

    public abstract void update(byte[] data);
    public abstract byte[] digest();
    public abstract void init();
    public abstract void destroy();

    private static class Gost2012Digest extends GostDigest {
        private Gost3411Engine engine;

        protected Gost2012Digest(int digestBits) {
            engine = new Gost3411Engine(digestBits);
        }

        @Override
        public void update(byte[] data) {
            engine.update(data);
        }

        @Override
        public byte[] digest() {
            return engine.digest();
        }

        @Override
        public void init() {
            engine.reset();
        }

        @Override
        public void destroy() {
            engine.destroy();
        }
    }

    private static class NamedGostDigest extends GostDigest {
        private GostHashDigest engine = new GostHashDigest();
        private String algorithm;

        protected NamedGostDigest(String digestParams) {
            algorithm = digestParams;
        }

        @Override
        public void update(byte[] data) {
            engine.updateAll(data);
        }

        @Override
        public byte[] digest() {
            return engine.digest();
        }

        @Override
        public void init() {
            // The parameter-set name reaches the engine only here, so a NamedGostDigest needs init
            // before its first update.
            engine.initFromString(algorithm);
        }

        @Override
        public void destroy() {
            engine.reset();
        }
    }
}
