/*
 * Encrypts or decrypts single 16-byte blocks. init expands the 32-byte key into ten round keys
 * through a Feistel network built from the same LSX step that encryption uses. transform then runs
 * nine LSX rounds and a final key XOR, or the inverse steps in reverse order. A callback from
 * setKeyParameters lets finish swap in a wrapped key and rebuild the schedule; reset rebuilds it
 * from the key of the last init.
 */
package ru.daltevan.sccsp_obfuscated;

import java.util.Arrays;

import ru.daltevan.crypto.SymmetricKey;
import ru.daltevan.crypto.internal.KuznyechikKey;

/**
 * Kuznyechik block cipher (GOST R 34.12-2015, RFC 7801) on 16-byte blocks with a 32-byte key.
 * Blocks are in the RFC's written order: byte 0 is a_15.
 */
public class Kuznyechik implements BlockCipherEngine {
    private static final byte[] PI = Gost3411Engine.PI;
    /**
     * Inverse substitution with PI_INV[PI[i]] == i; this holds only because every byte value
     * appears once in PI.
     */
    private static final byte[] PI_INV = new byte[256];
    private static final int[] LVEC = {148, 32, 133, 16, 194, 192, 1, 251, 1, 192, 194, 16, 133, 32, 148, 1};
    private static final byte[][] CONST = new byte[32][16];

    static {
        for (int i = 0; i < 256; i++)
            PI_INV[PI[i] & 0xff] = (byte) i;
        for (int i = 0; i < 32; i++) {
            // Each constant is L applied to a block holding i + 1 in byte 15, the least
            // significant position. There are 32 of them because the schedule runs 4 rounds of 8
            // steps.
            CONST[i][15] = (byte) (i + 1);
            l(CONST[i]);
        }
    }

    private boolean forEncryption;
    private KuznyechikKey workKey;
    private KuznyechikKey keyBackup;
    private final byte[][] roundKeys = new byte[10][16];
    private CipherEngine callback;

    /**
     * Multiplication in GF(2^8): shift-and-add over the bits of b, reducing by 0x1c3 whenever a
     * passes bit 7.
     */
    private static int mul(int a, int b) {
        int r = 0;
        while (b != 0) {
            if ((b & 1) != 0)
                r ^= a;
            a = (a << 1) ^ ((a & 0x80) != 0 ? 0x1c3 : 0);
            b >>= 1;
        }
        return r & 0xff;
    }

    private static void r(byte[] a) {
        int x = 0;
        for (int i = 0; i < 16; i++)
            x ^= mul(a[i] & 0xff, LVEC[i]);
        System.arraycopy(a, 0, a, 1, 15);
        a[0] = (byte) x;
    }

    /**
     * Undoes r. After r the block is (x, a0..a14), and rotating it gives (a0..a14, x). Since
     * LVEC[15] is 1, combining a0..a14 with LVEC and adding x recovers a15.
     */
    private static void rInv(byte[] a) {
        byte a15 = a[0];
        System.arraycopy(a, 1, a, 0, 15);
        a[15] = a15;
        int x = 0;
        for (int i = 0; i < 16; i++)
            x ^= mul(a[i] & 0xff, LVEC[i]);
        a[15] = (byte) x;
    }

    private static void l(byte[] a) {
        for (int i = 0; i < 16; i++)
            r(a);
    }

    private static void lsx(byte[] a, byte[] k) {
        for (int i = 0; i < 16; i++)
            a[i] = PI[(a[i] ^ k[i]) & 0xff];
        l(a);
    }

    @Override
    public int getBlockSize() {
        return 16;
    }

    @Override
    public void init(final SymmetricKey symmetricKey, final boolean bEncryption) {
        if (symmetricKey == null)
            throw new IllegalArgumentException("key is null");
        if (!(symmetricKey instanceof KuznyechikKey))
            throw new IllegalArgumentException("unknown key class: " + symmetricKey.getClass().getName());
        byte[] raw = ((KuznyechikKey) symmetricKey).getKey();
        byte[] k1 = Arrays.copyOfRange(raw, 0, 16);
        byte[] k2 = Arrays.copyOfRange(raw, 16, 32);
        byte[] t = new byte[16];
        for (int i = 0; i < 5; i++) {
            // Keys are cloned because k1, k2 and t are buffers that the steps below keep reusing.
            // The loop stops right after storing keys 8 and 9, so exactly 32 constants are used.
            roundKeys[2 * i] = k1.clone();
            roundKeys[2 * i + 1] = k2.clone();
            if (i == 4)
                break;
            for (int j = 0; j < 8; j++) {
                // F[C](k1, k2) = (LSX[C](k1) ^ k2, k1)
                System.arraycopy(k1, 0, t, 0, 16);
                lsx(t, CONST[8 * i + j]);
                for (int b = 0; b < 16; b++)
                    t[b] ^= k2[b];
                // Rotates the three buffers: the new value becomes k1, the old k1 becomes k2, and
                // the old k2 array is reused as scratch.
                byte[] swap = k2;
                k2 = k1;
                k1 = t;
                t = swap;
            }
        }
        keyBackup = new KuznyechikKey(raw);
        workKey = new KuznyechikKey(raw);
        Arrays.fill(raw, (byte) 0);
        Arrays.fill(k1, (byte) 0);
        Arrays.fill(k2, (byte) 0);
        Arrays.fill(t, (byte) 0);
        this.forEncryption = bEncryption;
        if (callback != null)
            callback.setKeySize(0);
    }

    @Override
    public void setKeyParameters(final CipherEngine callback) {
        this.callback = callback;
    }

    @Override
    public void transform(final byte[] src, int offsetIn, final byte[] dst, int offsetOut) {
        byte[] a = Arrays.copyOfRange(src, offsetIn, offsetIn + 16);
        if (forEncryption) {
            for (int i = 0; i < 9; i++)
                lsx(a, roundKeys[i]);
            for (int i = 0; i < 16; i++)
                a[i] ^= roundKeys[9][i];
        } else {
            // Decryption walks the rounds backwards: XOR with round key i, sixteen rInv steps to
            // undo L, then the inverse S-box; roundKeys[0] is left for the last XOR.
            for (int i = 9; i > 0; i--) {
                for (int j = 0; j < 16; j++)
                    a[j] ^= roundKeys[i][j];
                for (int j = 0; j < 16; j++)
                    rInv(a);
                for (int j = 0; j < 16; j++)
                    a[j] = PI_INV[a[j] & 0xff];
            }
            for (int i = 0; i < 16; i++)
                a[i] ^= roundKeys[0][i];
        }
        // With a null dst, the result is written back into src at offsetOut.
        System.arraycopy(a, 0, dst != null ? dst : src, offsetOut, 16);
        Arrays.fill(a, (byte) 0);
    }

    @Override
    public void finish() {
        // Like MagmaEngine: with a callback the key is replaced by the wrapped key.
        if (callback != null) {
            keyBackup = (KuznyechikKey) callback.wrapKey(keyBackup);
            init(keyBackup, forEncryption);
        }
    }

    @Override
    public CipherEngine getKeyInfo() {
        return callback;
    }

    @Override
    public int getBlockLength() {
        return 32;
    }

    @Override
    public String getName() {
        return "Kuznyechik";
    }

    @Override
    public void reset() {
        init(workKey, forEncryption);
    }
}
