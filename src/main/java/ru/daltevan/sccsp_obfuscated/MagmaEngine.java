/*
 * Implements the Magma 8-byte block transform with a precomputed substitution-and-rotation table.
 * init turns a 32-byte MagmaKey into eight big-endian round keys, and transform runs the 32 rounds
 * on one block. finish lets a registered CipherEngine callback wrap the key and re-initialize the
 * engine with the result. reset clears the round keys and state, then re-initializes from workKey.
 */
package ru.daltevan.sccsp_obfuscated;

import java.util.Arrays;

import ru.daltevan.crypto.SymmetricKey;
import ru.daltevan.crypto.internal.MagmaKey;

public class MagmaEngine implements BlockCipherEngine {
    private boolean forEncryption;
    private MagmaKey workKey;
    private MagmaKey keyBackup;
    private final int[] roundKeys = new int[8];
    private CipherEngine callback;
    private final int[] state = new int[2];
    private static final byte[] SBOX = new byte[] {
            0x6c, -53,  87,  24, -124, -125,  -33,  126,  38,  37, -11, -30,  50,  24, 106, -43,
            -102, -46, -104,   6, -91,  79,  33,   89,  91, -6, -58, -127, -55, 109, -83,  60,
            30,  126,  -80, 79, -24,  1,  121, -12,  77,  -89, -125, -85, 119, 84, 30, 96,
            -80, 60, 75, -99, -45,  -23,  52, -54, 15, -106, -30,  -77,  -15, -80, 12, 39
    };

    /**
     * Holds four 256-entry sections, one per byte of the 32-bit round input; section s is indexed
     * by byte s of that word.
     */
    private static final int[] roundTable = new int[1024];

    static {
        buildTables();
    }

    /**
     * Puts an 8-bit value from section i/256 at its byte position, rotated left by 11. For
     * example, section 2 places it at bit 16, and 16+11=27 lets the top three bits wrap, giving (v
     * >> 5) | (v << 27).
     */
    private static int shiftForTable(int v, int i) {
        if (i < 256)
            return v << 11;
        else if (i < 512)
            return v << 19;
        else if (i < 768)
            return (v >> 5) | (v << 27);
        else
            return v << 3;
    }

    private static int readWord(byte b[],int off) {
        return ((b[off + 0] << 24) & 0xff000000) +
                ((b[off + 1] << 16) & 0xff0000) +
                ((b[off + 2] << 8) & 0xff00) +
                (b[off + 3] & 0xff);
    }

    private static void writeWord(int w, byte b[], int off) {
        b[off + 0] = (byte) (w >>> 24);
        b[off + 1] = (byte) (w >>> 16);
        b[off + 2] = (byte) (w >>> 8);
        b[off + 3] = (byte) w;
    }

    /**
     * 32 rounds: the key words in order three times, then in reverse order
     */
    private static void magmaRounds(int[] k, int[] e) {
        int ROUNDS = 32;
        int n1 = e[0];
        int n2 = e[1];
        int n4 = 0;

        for (int i = 0; i < (ROUNDS - 8) / 8; ++i) {
            for (int j = 0; j < 8; ++j) {
                n4 = n1 + k[j];

                // The four sections fill disjoint bits, so their sum equals the substituted word
                // rotated left by 11 bits. The addition with the round key above wraps modulo
                // 2^32.
                n4 = roundTable[n4 & 0xff]
                        + roundTable[((n4 >> 8) & 0xff) + 256]
                        + roundTable[((n4 >> 16) & 0xff) + 512]
                        + roundTable[((n4 >> 24) & 0xff) + 768];

                n4 ^= n2;
                n2 = n1;
                n1 = n4;
            }
        }

        for (int i = 7; i >= 0; --i) {
            n4 = n1 + k[i];

            n4 = roundTable[n4 & 0xff]
                    + roundTable[((n4 >> 8) & 0xff) + 256]
                    + roundTable[((n4 >> 16) & 0xff) + 512]
                    + roundTable[((n4 >> 24) & 0xff) + 768];
            n4 ^= n2;
            n2 = n1;
            n1 = n4;
        }

        // After the last round n1 equals n4, so storing n2 and n4 leaves the halves without the
        // final swap.
        e[0] = n2;
        e[1] = n4;
    }

    private static void buildTables() {
        int k = 0;
        for (int byteCount = 0; byteCount < 4; ++byteCount) {
            for (int byteValue = 0; byteValue < 16; ++byteValue) {
                // For byte position byteCount, the entry's high nibble comes from SBOX[byteCount +
                // 4*byteValue] and its low nibble from SBOX[byteCount + 4*byteIdx]. So entry
                // byteValue*16+byteIdx serves an input byte with those two nibbles.
                int section = (SBOX[byteCount + (byteValue << 2)]) & 0xF0;
                for (int byteIdx = 0; byteIdx < 16; ++byteIdx) {
                    int pos = (SBOX[byteCount + (byteIdx << 2)]) & 0x0F;
                    int temp = (pos ^ section);
                    roundTable[k] = MagmaEngine.shiftForTable(temp, k);
                    ++k;
                }
            }
        }
    }

    @Override
    public int getBlockSize() {
        return 8;
    }

    @Override
    public void init(final SymmetricKey symmetricKey, final boolean bEncryption) {
        if (symmetricKey == null)
            throw new IllegalArgumentException("key is null");
        if (!(symmetricKey instanceof MagmaKey))
            throw new IllegalArgumentException("unknown key class: " + symmetricKey.getClass().getName());
        byte[] raw = ((MagmaKey) symmetricKey).getKey();
        // Needs at least 32 key bytes; word i comes from bytes 4i to 4i+3 in big-endian order.
        for (int i = 0; i < 8; ++i)
            roundKeys[i] = readWord(raw, i * 4);
        keyBackup = new MagmaKey(raw);
        workKey = new MagmaKey(raw);
        // raw is zero-filled only after roundKeys and both MagmaKey objects have been built from
        // it.
        Arrays.fill(raw, (byte)0);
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
        state[1] = readWord(src, offsetIn);
        // The first input word goes to state[1] and is written back first, so e[0] in magmaRounds
        // starts as the second word. A null dst writes the result over src at offsetOut.
        state[0] = readWord(src, offsetIn + 4);
        magmaRounds(roundKeys, state);
        writeWord(state[1], dst != null ? dst : src, offsetOut);
        writeWord(state[0], dst != null ? dst : src, offsetOut + 4);
    }

    @Override
    public void finish() {
        if (callback != null) {
            // Through init, the wrapped key replaces both keyBackup and workKey, so a later reset
            // restarts from the wrapped key.
            keyBackup = (MagmaKey) callback.wrapKey(keyBackup);
            init(keyBackup, forEncryption);
        }
    }

    @Override
    public CipherEngine getKeyInfo() {
        return callback;
    }

    @Override
    public int getBlockLength() {
        return 16*2;
    }

    @Override
    protected void finalize()
            throws Throwable {
        Arrays.fill(roundKeys, 0);
        Arrays.fill(state, 0);
        if (keyBackup != null)
            keyBackup.destroy();
        if (workKey != null)
            workKey.destroy();
        super.finalize();
    }

    @Override
    public String getName() {
        return "Magma";
    }

    @Override
    public void reset() {
        Arrays.fill(roundKeys, 0);
        Arrays.fill(state, 0);
        // Before any init, workKey is null, so this throws IllegalArgumentException.
        init(workKey, forEncryption);
    }
}
