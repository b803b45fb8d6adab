package ru.daltevan.crypto.agreement.kdf;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import ru.daltevan.crypto.SymmetricKey;
import ru.daltevan.crypto.internal.KuznyechikKey;
import ru.daltevan.crypto.internal.MagmaKey;

/**
 * <p>
 * <b>Simplified tree-key diversifier.</b>
 * </p>
 * <p>
 * This class computes a sequence of derived keys with KDF_TREE over
 * three levels of diversification.
 * </p>
 */
public abstract class TLSTree {
    /**
     * Diversification tree level implementation.
     */
    private class Divers {
        /**
         * Holds at most one entry, because derive clears it before each insert.
         */
        private final Map<Long, SymmetricKey> cache;

        private final GostR3411_2012_256_KDF_TREE kdf;

        private final byte[] label;

        /**
         * Only the bits kept by this mask select the key, so sequence numbers that differ just in
         * cleared bits share one. With mask -64, seq 0 to 63 all map to 0.
         */
        private final long mask;

        /**
         * Reused for every call as the KDF seed, which is one reason derive is not thread-safe.
         */
        private final byte[] buffer;

        /**
         * Level initialisator.
         * @param label - level label
         * @param mask - mask of bits for the level
         */
        Divers(String label, long mask) {
            this.cache = new HashMap<Long, SymmetricKey>(1);
            this.kdf = new GostR3411_2012_256_KDF_TREE();
            this.label = label.getBytes();
            this.mask = mask;
            this.buffer = new byte[8];
        }

        @Override
        protected void finalize() throws Throwable {
            // Destroys any key still cached when the level is collected.
            for (SymmetricKey key : cache.values())
                key.destroy();
            super.finalize();
        }

        /**
         * Derivation function (not thread-safe!).
         * @param src - source key
         * @param seq - sequence number of a packet
         * @return derived key
         */
        SymmetricKey derive(SymmetricKey src, long seq) {
            final SymmetricKey dst;
            final GostR3411_2012_256_KDFParameters params;
            byte[] data, key;
            final int length;

            // Masks first so the cache lookup and the seed use the same value.
            seq = seq & mask;
            if (cache.containsKey(seq))
                return cache.get(seq);
            writeLong(seq, buffer);
            data = src.getKey();
            params = new GostR3411_2012_256_KDFParameters(data, this.label,
                buffer, 1);
            this.kdf.init(params);
            // Derives exactly one digest-sized key, a single KDF block.
            length = this.kdf.getDigest().getDigestSize();
            key = new byte[length];
            this.kdf.generateBytes(key, 0, length);
            // Dropped keys are not destroyed here, only unreferenced.
            cache.clear();
            // The derived key keeps the source key's class; any other key class is rejected.
            if (src instanceof MagmaKey)
                cache.put(seq, (dst = new MagmaKey(key)));
            else if (src instanceof KuznyechikKey)
                cache.put(seq, (dst = new KuznyechikKey(key)));
            else
                throw new IllegalStateException("unsupported key class: " +
                    src.getClass().getName());
            // Zeroes the source key bytes and the temporary output once the new key object holds
            // the result.
            Arrays.fill(data, (byte)0);
            Arrays.fill(key, (byte)0);
            return dst;
        }
    }

    /**
     * Factory instantiation point for Magma tree-key diversifier.
     */
    static class Magma extends TLSTree {
        Magma() {
            // Masks for levels 1 to 3; each keeps fewer high bits than the one before, so deeper
            // levels change more often.
            super("TLSTREE-Magma",
                -274877906944L,
                -33554432L,
                -4096L);
        }
    }

    /**
     * Factory instantiation point for Kuznyechik tree-key diversifier.
     */
    static class Kuznyechik extends TLSTree {
        Kuznyechik() {
            super("TLSTREE-Kuznyechik",
                -4294967296L,
                -524288L,
                -64L);
        }
    }

    /**
     * Writes 64-bit value in big-endian form at given place.
     */
    private static void writeLong(long value, byte[] buffer) {
        // Big-endian: buffer[0] gets the most significant byte.
        buffer[0] = (byte)(value >> 8 * 7);
        buffer[1] = (byte)(value >> 8 * 6);
        buffer[2] = (byte)(value >> 8 * 5);
        buffer[3] = (byte)(value >> 8 * 4);
        buffer[4] = (byte)(value >> 8 * 3);
        buffer[5] = (byte)(value >> 16);
        buffer[6] = (byte)(value >> 8);
        buffer[7] = (byte)value;
    }

    /** Current algorithm name */
    private final String name;

    /** First level diversifier */
    private final Divers level1;

    /** Second level diversifier */
    private final Divers level2;

    /** Third level diversifier */
    private final Divers level3;

    /** Current root key */
    private SymmetricKey key;

    /**
     * Constructor with intialized diversification layers.
     * @param name - algorithm name
     * @param mask1 - bit mask for the first level
     * @param mask2 - bit mask for the second level
     * @param mask3 - bit mask for the third level
     */
    public TLSTree(String name, long mask1, long mask2, long mask3) {
        this.name = name;
        // The labels differ per level, so the three levels derive different keys even for the same
        // masked value.
        this.level1 = new Divers("level1", mask1);
        this.level2 = new Divers("level2", mask2);
        this.level3 = new Divers("level3", mask3);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Access to next derived key for given sequence number (not
     * thread-safe!).
     * @param seq - sequence number of a packet
     * @return next key for given packet
     */
    public SymmetricKey generateKey(long seq) {
        // Each level derives from the previous level's key, so a new top-level key changes
        // everything below it. A key is recomputed only when that level's masked seq differs from
        // the last call.
        return this.level3.derive(this.level2.derive(this.level1.derive(
            this.key, seq), seq), seq);
    }

    /**
     * Access to name of generator.
     * @return name of the generator
     */
    public String getName() {
        return this.name;
    }

    /**
     * Initialisation procedure (not thread-safe!).
     * @param key - root key for the whole diversification system
     */
    public void init(SymmetricKey key) {
        final byte[] keyBits;
        final SymmetricKey instance;

        // Rebuilds the root key from its bytes in a new object of the same class; null or another
        // key class throws.
        if (key instanceof MagmaKey) {
            keyBits = ((MagmaKey)key).getKey();
            instance = new MagmaKey(keyBits);
        } else if (key instanceof KuznyechikKey) {
            keyBits = ((KuznyechikKey)key).getKey();
            instance = new KuznyechikKey(keyBits);
        } else
            throw new IllegalStateException("unsupported key class: " +
                key.getClass().getName());
        // Replacing the root key clears the level caches, so every level derives again from the
        // new root.
        this.key = instance;
        this.level1.cache.clear();
        this.level2.cache.clear();
        this.level3.cache.clear();
        // Zeroes the array returned by getKey after the new key is built from it.
        Arrays.fill(keyBits, (byte)0);
    }
}
