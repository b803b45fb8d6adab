/*
 * Computes the GOST R 34.13-2015 MAC over the block cipher a subclass supplies. init derives the
 * subkeys K1 and K2, update chains full blocks through the cipher, and doFinal masks and encrypts
 * the last block. init must run first, and doFinal resets the chain so the same key can serve the
 * next message.
 */
package ru.daltevan.crypto.gost3413;

import ru.daltevan.crypto.CipherParameters;
import ru.daltevan.crypto.Mac;
import ru.daltevan.crypto.SymmetricKey;
import ru.daltevan.crypto.params.KeyParameter;
import ru.daltevan.sccsp_obfuscated.BlockCipherEngine;

/**
 * MAC of GOST R 34.13-2015 (OMAC1): CBC-MAC whose last block is masked with K1, or padded and
 * masked with K2; the whole last cipher block is the MAC value.
 */
abstract class OmacEngine implements Mac {
    private final BlockCipherEngine engine;
    private final int n;
    private final byte rb;
    private byte[] k1, k2, state, buf;
    private int bufOff;

    OmacEngine(BlockCipherEngine engine, byte rb) {
        this.engine = engine;
        this.n = engine.getBlockSize();
        this.rb = rb;
    }

    abstract SymmetricKey createKey(byte[] key);

    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public void init(CipherParameters params) {
        if (!(params instanceof KeyParameter))
            throw new IllegalArgumentException("KeyParameter expected");
        engine.init(createKey(((KeyParameter) params).getKey()), true);
        // R is the encryption of the all-zero block; K1 is R shifted one bit, and K2 is K1 shifted
        // once more.
        byte[] r = new byte[n];
        engine.transform(new byte[n], 0, r, 0);
        k1 = shift(r);
        k2 = shift(k1);
        reset();
    }

    /**
     * Shifts the block left by one bit, each byte taking the next byte's top bit; a set top bit in
     * a[0] XORs rb into the last byte, so 80 00..00 becomes 00..00 rb.
     */
    private byte[] shift(byte[] a) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++)
            b[i] = (byte) ((a[i] << 1) | (i + 1 < n ? (a[i + 1] & 0xff) >>> 7 : 0));
        if ((a[0] & 0x80) != 0)
            b[n - 1] ^= rb;
        return b;
    }

    public String getAlgorithmName() {
        return engine.getName() + "/OMAC";
    }

    public int getMacSize() {
        return n;
    }

    public void reset() {
        state = new byte[n];
        buf = new byte[n];
        bufOff = 0;
    }

    public int update(byte in) {
        // A full block is chained only when another byte arrives, so the final block is still in
        // buf when doFinal chooses K1 or K2.
        if (bufOff == n) {
            for (int i = 0; i < n; i++)
                state[i] ^= buf[i];
            engine.transform(state, 0, state, 0);
            bufOff = 0;
        }
        buf[bufOff++] = in;
        return 1;
    }

    public int update(byte[] in, int inOff, int len) {
        for (int i = 0; i < len; i++)
            update(in[inOff + i]);
        return len;
    }

    public int doFinal(byte[] out, int outOff) {
        byte[] k = k1;
        // A partial or empty last block is padded with 0x80 and then zeros, and masked with K2;
        // e.g. n = 8 with 5 bytes buffered gives buf[5] = 0x80 and buf[6..7] = 0.
        if (bufOff < n) {
            buf[bufOff] = (byte) 0x80;
            for (int i = bufOff + 1; i < n; i++)
                buf[i] = 0;
            k = k2;
        }
        for (int i = 0; i < n; i++)
            state[i] ^= buf[i] ^ k[i];
        engine.transform(state, 0, state, 0);
        System.arraycopy(state, 0, out, outOff, n);
        reset();
        return n;
    }
}
