/*
 * Wraps symmetric keys for a PSE with GOST 28147. encryptInto computes a MAC over the plaintext
 * key, ECB-encrypts the key, and writes the MAC right after the ciphertext. decryptInto reverses
 * the steps and rejects the input when the recomputed MAC differs. Every cipher call uses the
 * shared field currentParamSet. reset sets that field by trying each candidate parameter set
 * against the main-key MAC stored in the PSE header. init makes fresh main, KEK and rand keys and
 * sizes the header and wrapped-key buffers to this layout.
 */
package ru.daltevan.crypto.pse;

import ru.daltevan.crypto.SymmetricKey;
import ru.daltevan.crypto.internal.GostKey;
import ru.daltevan.sccsp_obfuscated.Gost28147EcbEngine;
import ru.daltevan.sccsp_obfuscated.Gost28147Engine;
import ru.daltevan.sccsp_obfuscated.Gost28147EngineBase;

public class GostWrapAlgorithm extends ru.daltevan.crypto.pse.OpaqueWrapper {
    /**
     * Sixth and last candidate in the parameter-set list (index 5), placed after the five sets
     * that the static block looks up by name.
     */
    private static final byte[] defaultMkeyBytes = {22, 80, 72, 86, 3, 61, 6, 122, 41, -3, 54, -74, 2, -77, -91, -52, -47, 52, 115, 87, -66, -50, -41, -108, -77, -75, -115, 116, -3, 39, -78, 97, -113, 122, 43, -15, 19, -57, -42, 84, 57, 7, -60, -82, -83, -80, 105, 70, -116, 101, -61, -111, -73, -31, 41, 45, 48, -49, -71, -64, 9, 22, 4, -32};
    private static final byte[][] paramSetNames;
    /**
     * Starts as the first candidate, so the engines have a parameter set before reset runs; reset
     * overwrites it and leaves it null when no candidate verifies.
     */
    private byte[] currentParamSet = paramSetNames[0];

    @Override
    public int getBlockSize() {
        return 32;
    }

    @Override
    public int getHeaderLength() {
        return 4;
    }

    @Override
    public int getOpaqueLength(int length) {
        // Adds four bytes to each wrapped key, matching getHeaderLength; for a 32-byte key this
        // gives 36, the size that encrypt and init's kek and rand buffers allocate.
        return 4 + length;
    }

    @Override
    public void reset() throws ru.daltevan.crypto.pse.PSEException {
        // pick the parameter set under which the main key MAC verifies
        byte[][] candidates = paramSetNames;
        // Candidates are tried in array order and the first one whose MAC matches the header from
        // byte 2 on is kept, so reordering the static list changes the pick if several match.
        for (byte[] paramSet : candidates) {
            this.currentParamSet = paramSet;
            if (ru.daltevan.crypto.pse.PSE.matchesAt(this.pse.getMkeyHeaderBuffer(), 2, this.pse.computeMkeyMAC())) {
                break;
            }
            this.currentParamSet = null;
        }
        if (this.currentParamSet == null) {
            throw new ru.daltevan.crypto.pse.PSEException("invalid main key MAC");
        }
    }

    GostWrapAlgorithm(ru.daltevan.crypto.pse.PSE pse) {
        super(pse);
    }

    @Override
    public byte[] encrypt(byte[] message, int offset, int length, SymmetricKey key) {
        byte[] encryptedKey = new byte[36];
        encryptInto(message, offset, length, encryptedKey, 0, key);
        return encryptedKey;
    }

    @Override
    public byte[] decrypt(byte[] encryptedKey, int offset, int length, SymmetricKey key) throws ru.daltevan.crypto.pse.PSEException {
        byte[] message = new byte[length];
        decryptInto(encryptedKey, offset, length, message, 0, key);
        return message;
    }

    @Override
    public SymmetricKey generateKey() {
        return new GostKey(this.pse.getSecureRandom());
    }

    @Override
    public SymmetricKey keyFromBytes(byte[] keyData) {
        return new GostKey(keyData);
    }

    @Override
    public byte[] computeMac(SymmetricKey key, byte[] message, int offset, int length) {
        Gost28147EngineBase cipher = new Gost28147Engine();
        cipher.init(key, this.currentParamSet);
        cipher.processInPlace(message, offset, length);
        return cipher.doFinal();
    }

    @Override
    public int encryptInto(byte[] message, int offset, int length, byte[] encryptedKey, int encryptedKeyOffset, SymmetricKey key) {
        // The MAC is taken over the plaintext before encryption; decryptInto recomputes it over
        // the recovered plaintext, so both sides must run under the same parameter set.
        byte[] mac = computeMac(key, message, offset, length);
        Gost28147EngineBase gost28147EcbEngine = new Gost28147EcbEngine();
        gost28147EcbEngine.setup(true, key, null, this.currentParamSet);
        gost28147EcbEngine.processBlocks(message, offset, encryptedKey, encryptedKeyOffset, length);
        gost28147EcbEngine.clearState();
        // Output layout is the length encrypted bytes, then the MAC; the returned count covers
        // both.
        System.arraycopy(mac, 0, encryptedKey, encryptedKeyOffset + length, mac.length);
        return length + mac.length;
    }

    @Override
    public int decryptInto(byte[] encryptedKey, int offset, int length, byte[] message, int messageOffset, SymmetricKey key) throws ru.daltevan.crypto.pse.PSEException {
        Gost28147EngineBase gost28147EcbEngine = new Gost28147EcbEngine();
        gost28147EcbEngine.setup(false, key, null, this.currentParamSet);
        gost28147EcbEngine.processBlocks(encryptedKey, offset, message, messageOffset, length);
        gost28147EcbEngine.clearState();
        byte[] mac = computeMac(key, message, messageOffset, length);
        // Here length counts only the ciphertext, and the stored MAC is expected to start at
        // offset + length.
        if (ru.daltevan.crypto.pse.PSE.matchesAt(encryptedKey, offset + length, mac)) {
            return length;
        }
        throw new ru.daltevan.crypto.pse.PSEException("invalid key MAC");
    }

    @Override
    public void init() throws ru.daltevan.crypto.pse.PSEException {
        this.pse.setMkey(new GostKey(this.pse.getSecureRandom()));
        this.pse.setKEK(new GostKey(this.pse.getSecureRandom()));
        this.pse.setRandKey(new GostKey(this.pse.getSecureRandom()));
        // Byte 0 holds a fixed tag and byte 1 the mask count; bytes 2 on stay zero here and are
        // where reset reads the MAC. The cast keeps only the low 8 bits, so 300 masks would be
        // stored as 44.
        byte[] mkeyBuffer = new byte[6];
        mkeyBuffer[0] = 34;
        mkeyBuffer[1] = (byte) this.pse.getMasksTotal();
        this.pse.setMkeyHeaderBuffer(mkeyBuffer);
        this.pse.setKekBuffer(new byte[36]);
        this.pse.setRandBuffer(new byte[36]);
    }

    static {
        // Index order sets reset's search order: the five named sets first, the constant table
        // last.
        byte[][] paramSets = new byte[6][];
        paramSets[0] = Gost28147EngineBase.lookupSbox("E-A");
        paramSets[1] = Gost28147EngineBase.lookupSbox("E-B");
        paramSets[2] = Gost28147EngineBase.lookupSbox("E-C");
        paramSets[3] = Gost28147EngineBase.lookupSbox("E-D");
        paramSets[4] = Gost28147EngineBase.lookupSbox("E-ISO");
        paramSets[5] = defaultMkeyBytes;
        paramSetNames = paramSets;
    }
}
