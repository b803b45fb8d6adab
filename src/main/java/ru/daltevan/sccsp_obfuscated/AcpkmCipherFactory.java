/*
 * Picks one of two cipher classes by a case-insensitive algorithm name and builds it around a
 * block cipher engine. Both classes share a base that turns a bit count into a section size in
 * bytes and checks it against the engine's block size. Each class derives a fresh key by
 * encrypting a fixed 32-byte seed under the current key.
 */
package ru.daltevan.sccsp_obfuscated;

import java.util.Arrays;

import ru.daltevan.crypto.SymmetricKey;
import ru.daltevan.crypto.internal.KuznyechikKey;
import ru.daltevan.crypto.internal.MagmaKey;
import org.bouncycastle.util.encoders.Hex;

public class AcpkmCipherFactory {

    /**
     * Each algorithm is accepted in both word orders, and both orders give the same class. The
     * name is stored as passed, so its case is kept. Any other name throws, and a null name fails
     * on the equalsIgnoreCase call.
     */
    public static CipherEngine create(String cipherName, int rounds) {
        if (cipherName.equalsIgnoreCase("ACPKM-CTR-Magma")) {
            return new MagmaAcpkmCipher(cipherName, rounds);
        } else if (cipherName.equalsIgnoreCase("CTR-ACPKM-Magma")) {
            return new MagmaAcpkmCipher(cipherName, rounds);
        } else if (cipherName.equalsIgnoreCase("ACPKM-CTR-Kuznyechik")) {
            return new KuznyechikAcpkmCipher(cipherName, rounds);
        } else if (cipherName.equalsIgnoreCase("CTR-ACPKM-Kuznyechik")) {
            return new KuznyechikAcpkmCipher(cipherName, rounds);
        } else {
            throw new IllegalArgumentException("unknown algorithm: " + cipherName);
        }
    }

    private static class MagmaAcpkmCipher
            extends AcpkmCipherBase {

        MagmaAcpkmCipher(String name, int rounds) {
            super(name, new MagmaEngine(), rounds);
        }

        // the next key is the seed constant encrypted under the current key
        @Override
        public SymmetricKey wrapKey(SymmetricKey key) {
            // The shared engine is re-initialised with the current key on every call. The offsets
            // step by 8, so each transform fills 8 bytes and four calls cover the 32-byte seed and
            // key.
            this.cipher.init(key, true);
            byte[] newKey = new byte[32];

            this.cipher.transform(seedBytes, 0, newKey, 0);
            this.cipher.transform(seedBytes, 8, newKey, 8);
            this.cipher.transform(seedBytes, 16, newKey, 16);
            this.cipher.transform(seedBytes, 24, newKey, 24);

            SymmetricKey newSymmetricKey = new MagmaKey(newKey);

            // The buffer is zeroed only after the key object has been built from it; moving this
            // line above the constructor would build the key from cleared bytes.
            Arrays.fill(newKey, (byte) 0);

            return newSymmetricKey;
        }
    }

    private static class KuznyechikAcpkmCipher
            extends AcpkmCipherBase {

        KuznyechikAcpkmCipher(String name, int rounds) {
            super(name, new Kuznyechik(), rounds);
        }

        // the next key is the seed constant encrypted under the current key
        @Override
        public SymmetricKey wrapKey(SymmetricKey key) {
            // Same scheme as the other class, but the offsets step by 16, so each transform fills
            // 16 bytes and two calls cover the 32 bytes.
            this.cipher.init(key, true);
            byte[] newKey = new byte[32];

            this.cipher.transform(seedBytes, 0, newKey, 0);
            this.cipher.transform(seedBytes, 16, newKey, 16);

            SymmetricKey newSymmetricKey = new KuznyechikKey(newKey);

            Arrays.fill(newKey, (byte) 0);

            return newSymmetricKey;
        }
    }

    private static abstract class AcpkmCipherBase
            implements CipherEngine {

        private final int sectionSize;
        private final String name;
        protected static final byte[] seedBytes = Hex.decode("808182838485868788898A8B8C8D8E8F909192939495969798999A9B9C9D9E9F");
        private int usedBytes;
        protected BlockCipherEngine cipher;

        private AcpkmCipherBase(String name, BlockCipherEngine cipher, int rounds) {
            this.name = name;
            this.cipher = cipher;
            // rounds is divided by 8, e.g. 256 gives a 32-byte section, which must be a whole
            // multiple of the engine's getBlockSize().
            this.sectionSize = (rounds / 8);

            // Integer division drops any remainder, so rounds 260 also gives 32. Rounds 100 gives
            // 12, which throws when the block size is 8 or 16.
            if (this.sectionSize % cipher.getBlockSize() != 0) {
                throw new IllegalArgumentException("invalid section size: " + rounds);
            }
        }

        @Override
        public int getBlockSize() {
            return this.usedBytes;
        }

        @Override
        public void setKeySize(int keySize) {
            this.usedBytes = keySize;
        }

        @Override
        public void reset() {
            this.usedBytes = 0;
        }

        @Override
        public int getRounds() {
            return this.sectionSize;
        }
    }
}
