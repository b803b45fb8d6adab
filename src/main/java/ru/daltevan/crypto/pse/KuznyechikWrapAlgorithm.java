/*
 * Wraps symmetric keys for a PSE with Kuznyechik through a per-call derived key pair. encryptInto
 * draws a random 16-byte seed and runs the 2012-256 KDF tree over the caller's key, the fixed
 * label and that seed to get 72 bytes. Those bytes give a wrap IV, a kek and a wrap key, which
 * drive KeyWrapEngine. The output is the seed followed by the wrapped key, and decryptInto
 * rederives the same keys from the stored seed. Every derived secret is wiped on both success and
 * failure. reset only checks the main-key MAC, and init builds fresh keys and buffers sized to
 * this layout.
 */
package ru.daltevan.crypto.pse;

import ru.daltevan.crypto.SymmetricKey;
import ru.daltevan.crypto.agreement.kdf.GostR3411_2012_256_KDFParameters;
import ru.daltevan.crypto.agreement.kdf.GostR3411_2012_256_KDF_TREE;
import ru.daltevan.crypto.internal.KuznyechikKey;
import ru.daltevan.sccsp_obfuscated.CipherFactory;
import ru.daltevan.sccsp_obfuscated.GostCfbCipher;
import ru.daltevan.sccsp_obfuscated.KeyWrapEngine;
import ru.daltevan.util.Util;

public class KuznyechikWrapAlgorithm extends ru.daltevan.crypto.pse.OpaqueWrapper {
    /**
     * Label passed to the KDF on every wrap and unwrap; changing it makes earlier wrapped keys
     * impossible to unwrap.
     */
    private static final byte[] kdfLabel = "kdf tree".getBytes();

    @Override
    public int getBlockSize() {
        return 32;
    }

    @Override
    public int getHeaderLength() {
        return 16;
    }

    @Override
    public int getOpaqueLength(int length) {
        // A 16-byte KDF seed in front, the payload, then 16 more bytes; for a 32-byte key that is
        // 64, the size allocated by encrypt and by init's kek and rand buffers.
        return 16 + length + 16;
    }

    @Override
    public void reset() throws ru.daltevan.crypto.pse.PSEException {
        // Compares the header bytes from offset 2 with the main-key MAC; init's 18-byte header
        // leaves 16 bytes there, the size of computeMac's output.
        if (!ru.daltevan.crypto.pse.PSE.matchesAt(this.pse.getMkeyHeaderBuffer(), 2, this.pse.computeMkeyMAC())) {
            throw new ru.daltevan.crypto.pse.PSEException("invalid main key MAC");
        }
    }

    KuznyechikWrapAlgorithm(ru.daltevan.crypto.pse.PSE pse) {
        super(pse);
    }

    @Override
    public byte[] encrypt(byte[] message, int offset, int length, SymmetricKey key) {
        byte[] encryptedMessage = new byte[64];
        encryptInto(message, offset, length, encryptedMessage, 0, key);
        return encryptedMessage;
    }

    @Override
    public byte[] decrypt(byte[] encryptedMessage, int offset, int length, SymmetricKey key) throws ru.daltevan.crypto.pse.PSEException {
        byte[] decryptedMessage = new byte[length];
        int resultLength = decryptInto(encryptedMessage, offset, length, decryptedMessage, 0, key);
        // decryptInto may return fewer bytes than length, which is the whole opaque input, so the
        // result is trimmed and the full scratch buffer is wiped.
        byte[] result = java.util.Arrays.copyOf(decryptedMessage, resultLength);
        Util.destroy(decryptedMessage);
        return result;
    }

    @Override
    public SymmetricKey generateKey() {
        return new KuznyechikKey(this.pse.getSecureRandom());
    }

    @Override
    public SymmetricKey keyFromBytes(byte[] keyData) {
        return new KuznyechikKey(keyData);
    }

    @Override
    public byte[] computeMac(SymmetricKey key, byte[] message, int offset, int length) {
        // CFB mode with a 128-bit feedback; after the message is fed in, one more processBlock
        // into a zeroed 16-byte buffer produces the value used as the MAC.
        GostCfbCipher gostCfbCipher = new GostCfbCipher(CipherFactory.createCipher("Kuznyechik"), 128);
        gostCfbCipher.init(key);
        gostCfbCipher.processBytes(message, offset, length);
        byte[] out = new byte[16];
        gostCfbCipher.processBlock(out, 0);
        return out;
    }

    @Override
    public int encryptInto(byte[] message, int offset, int length, byte[] encryptedMessage, int encryptedMessageOffset, SymmetricKey key) {
        KuznyechikKey kek = null;
        KuznyechikKey kWrapKey = null;
        byte[] kdfOut = null;
        try {
            // A fresh seed for each wrap, so wrapping the same key twice gives different output;
            // it is stored in clear at the front so decryptInto can rederive the same keys.
            byte[] iv = new byte[16];
            this.pse.getSecureRandom().nextBytes(iv);
            GostR3411_2012_256_KDF_TREE gostR3411_2012_256_KDF_TREE = new GostR3411_2012_256_KDF_TREE();
            gostR3411_2012_256_KDF_TREE.init(new GostR3411_2012_256_KDFParameters(key.getKey(), kdfLabel, iv, 1));
            // The 72 bytes are split as bytes 0 to 7 for the wrap IV, the kek from offset 8 and
            // the wrap key from offset 40, which leaves 32 bytes for each key.
            kdfOut = new byte[72];
            gostR3411_2012_256_KDF_TREE.generateBytes(kdfOut, 0, kdfOut.length);
            kek = new KuznyechikKey(kdfOut, 8);
            kWrapKey = new KuznyechikKey(kdfOut, 40);
            byte[] kdfIV = new byte[8];
            System.arraycopy(kdfOut, 0, kdfIV, 0, kdfIV.length);
            KeyWrapEngine keyWrapEngine = KeyWrapEngine.forAlgorithm("Kuznyechik");
            keyWrapEngine.init(kWrapKey, kek, kdfIV);
            // The key is read from message starting at offset; length is not consulted in this
            // method.
            byte[] cipherBytes = keyWrapEngine.wrapKey(new KuznyechikKey(message, offset));
            // output layout: KDF seed followed by the wrapped key
            System.arraycopy(iv, 0, encryptedMessage, encryptedMessageOffset, iv.length);
            System.arraycopy(cipherBytes, 0, encryptedMessage, encryptedMessageOffset + iv.length, cipherBytes.length);
            // The returned count covers only the wrapped bytes, not the 16-byte seed written
            // before them.
            int resultLength = cipherBytes.length;
            Util.destroy(kdfOut);
            kek.destroy();
            kWrapKey.destroy();
            return resultLength;
        } catch (Throwable th) {
            Util.destroy(kdfOut);
            if (kek != null) {
                kek.destroy();
            }
            if (kWrapKey != null) {
                kWrapKey.destroy();
            }
            throw th;
        }
    }

    @Override
    public int decryptInto(byte[] encryptedMessage, int offset, int length, byte[] decryptedMessage, int decryptedMessageOffset, SymmetricKey key) throws ru.daltevan.crypto.pse.PSEException {
        byte[] out = null;
        KuznyechikKey kek = null;
        KuznyechikKey kWrapKey = null;
        byte[] kdfOut = null;
        try {
            byte[] iv = new byte[16];
            // The seed comes from the first 16 bytes and the wrapped key starts right after it,
            // mirroring the layout that encryptInto writes.
            System.arraycopy(encryptedMessage, offset, iv, 0, iv.length);
            GostR3411_2012_256_KDF_TREE gostR3411_2012_256_KDF_TREE = new GostR3411_2012_256_KDF_TREE();
            gostR3411_2012_256_KDF_TREE.init(new GostR3411_2012_256_KDFParameters(key.getKey(), kdfLabel, iv, 1));
            kdfOut = new byte[72];
            gostR3411_2012_256_KDF_TREE.generateBytes(kdfOut, 0, kdfOut.length);
            kek = new KuznyechikKey(kdfOut, 8);
            kWrapKey = new KuznyechikKey(kdfOut, 40);
            byte[] kdfIV = new byte[8];
            System.arraycopy(kdfOut, 0, kdfIV, 0, kdfIV.length);
            KeyWrapEngine keyWrapEngine = KeyWrapEngine.forAlgorithm("Kuznyechik");
            keyWrapEngine.init(kWrapKey, kek, kdfIV);
            out = keyWrapEngine.unwrapKey(encryptedMessage, offset + 16).getKey();
            // The destination must have room for the whole unwrapped key; length is not used to
            // bound this copy.
            System.arraycopy(out, 0, decryptedMessage, decryptedMessageOffset, out.length);
            int resultLength = out.length;
            Util.destroy(kdfOut);
            Util.destroy(out);
            kek.destroy();
            kWrapKey.destroy();
            return resultLength;
        } catch (Throwable th) {
            Util.destroy(kdfOut);
            Util.destroy(out);
            if (kek != null) {
                kek.destroy();
            }
            if (kWrapKey != null) {
                kWrapKey.destroy();
            }
            throw th;
        }
    }

    @Override
    public void init() throws ru.daltevan.crypto.pse.PSEException {
        this.pse.setMkey(new KuznyechikKey(this.pse.getSecureRandom()));
        this.pse.setKEK(new KuznyechikKey(this.pse.getSecureRandom()));
        this.pse.setRandKey(new KuznyechikKey(this.pse.getSecureRandom()));
        // Byte 0 is a fixed tag, byte 1 keeps the low 8 bits of the mask count, and bytes 2 to 17
        // stay zero here for the 16-byte MAC that reset checks.
        byte[] mkeyHeaderBuffer = new byte[18];
        mkeyHeaderBuffer[0] = 35;
        mkeyHeaderBuffer[1] = (byte) this.pse.getMasksTotal();
        this.pse.setMkeyHeaderBuffer(mkeyHeaderBuffer);
        this.pse.setKekBuffer(new byte[64]);
        this.pse.setRandBuffer(new byte[64]);
    }
}
