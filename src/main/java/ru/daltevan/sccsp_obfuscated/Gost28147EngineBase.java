/*
 * Implements a 64-bit block cipher of the GOST 28147-89 kind with a 256-bit key held as eight
 * 32-bit words. Each round adds a key word to one half modulo 2^32, substitutes each of its four
 * bytes through a 1024-byte table expanded from a named 64-byte S-box, rotates left by 11 and XORs
 * the result into the other half. Subclasses supply initEngine and processEngine, and callers go
 * through setup or initAndReset, then processBlocks and its wrappers. processBlocks either caps
 * the total length (mode 0) or re-derives the key after every 1024 bytes through refillBuffer. Key
 * words, IV, S-box and the byte count are per-instance state shared by these paths, and clearState
 * or doFinal wipes them.
 */
package ru.daltevan.sccsp_obfuscated;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import ru.daltevan.crypto.SymmetricKey;
import ru.daltevan.crypto.internal.GostKey;
import ru.daltevan.util.Util;

/**
 * Subclasses implement initEngine, which receives the key, IV, S-box and mode from initAndReset,
 * and processEngine, which transforms one run of bytes; processBlocks decides how the input is
 * split into runs around key meshing.
 */
public abstract class Gost28147EngineBase {
    /**
     * Maps upper-case S-box names to the shared 64-byte tables. The static block at the end of the
     * class fills it, and that block runs after every table field has been assigned because static
     * initializers execute in textual order.
     */
    private static final Map sboxRegistry = new HashMap();
    private static final byte[] sboxEB = new byte[] { 8, 126, -126, 5, 20, 92, 55, 66, 43, 0, 44, -70, -95, -38, 111, -21, 67, -71, 73, -119, -43, 98, -43, 49, 80, 29, -22, 124, -55, 43, -69, 19, -110, 55, -63, -89, 126, -91, 20, 36, 58, -56, 112, -99, -4, -1, -3, 96, -67, 67, -90, -10, -122, -26, 8, -33, 103, -111, -98, 88, -17, -124, 83, -50};
    private static final byte[] sboxEA = new byte[] { 57, -18, 59, -79, 118, 116, -91, -83, -29, -90, -47, -14, -110, -62, -55, 89, -120, -37, 24, 7, -85, 19, 45, -54, -15, 61, 15, -26, 7, -104, -80, -128, 90, 12, 126, 104, 36, 47, 84, 44, 110, -75, -110, 52, -49, 74, 67, -107, -68, -16, -116, 31, 64, -121, -9, 115, -35, 81, -22, -37, 21, 105, 102, 78};
    /**
     * Thirty-two bytes that refillBuffer transforms under the current key to produce the next key;
     * refillBuffer reads it as four 8-byte blocks at offsets 0, 8, 16 and 24, so the length must
     * stay 32.
     */
    private static final byte[] mixingKey = new byte[] { 27, 84, 26, 49, 8, -94, 10, 112, -121, 22, -27, -66, 33, -64, 2, -119, 94, -24, -21, -23, 106, -43, 77, 78, -46, -50, -113, -75, -119, 85, -107, 11};
    private static final byte[] sboxEC = new byte[] { 1, 56, -56, 122, 27, 98, -99, 73, 124, 5, -69, 6, -46, 16, 16, 88, -71, 84, -124, -83, 77, -39, -27, 46, 80, -81, 33, -14, 47, -118, 66, -32, -124, -77, 121, -49, -27, 39, 51, 99, -8, -100, 108, 21, -50, 125, 94, -69, -102, -26, -90, -44, -89, -2, 15, -111, 102, -63, -6, 60, 51, 75, -41, -121};
    private static final byte[] sboxED = new byte[] { -65, 17, -128, 19, 108, 92, 12, -96, 50, -21, -8, 102, 74, -64, 57, -113, -58, -81, 45, -15, -12, 126, 82, -66, -27, 6, -22, 9, 32, -43, -69, 66, 119, 106, 23, -51, -39, 45, -93, 56, -114, -76, 70, 92, 13, 72, 117, -108, 81, -103, -60, 123, -85, 51, -98, -38, -104, -9, -33, 37, 19, -126, 97, -25};
    /**
     * Registered under D-DEFAULT; like every table here it has the 64 bytes that setSbox and
     * expandSbox require.
     */
    private static final byte[] defaultSbox = new byte[] { 27, -43, 2, -95, 45, 17, 77, -77, 119, -67, 106, 108, -112, 67, -49, 8, -43, -97, 89, 26, -76, -58, 59, 54, -15, -20, -125, 75, -113, 7, -41, 112, -23, 121, -88, -30, -50, 88, -68, -34, 70, -117, -11, 87, 10, -14, 46, -7, 83, 100, 22, -113, 108, 46, -112, 36, -88, -96, 113, -107, 50, 58, -28, -51};
    /**
     * Copy of the IV last given to setIv; reset copies it back into iv so processing can restart
     * from the same starting value.
     */
    byte[] initialIv;
    int counter;
    /**
     * Counter-mode state as two words; refillBuffer transforms this pair instead of iv when the
     * instance is a Gost28147CounterMode.
     */
    int counterLow;
    int counterHigh;
    /**
     * Chooses the length policy in processBlocks: 0 caps the total at 4,000,000 bytes, any other
     * value meshes the key every 1024 bytes. When the bit with value 2 is set, refillBuffer also
     * transforms the IV or counter under the new key. The constructor sets 3.
     */
    int mode;
    /**
     * Live key words; refillBuffer overwrites them in place, so any array obtained from
     * getKeyWords sees the meshed key.
     */
    WorkingKey workingKey;
    /**
     * The 64-byte packed S-box as given to setSbox; the round code never reads it and uses its
     * expansion in sboxTable instead.
     */
    byte[] sbox;
    byte[] sboxTable;
    byte[] iv;
    /**
     * In mode 0, the running total of bytes processed; in other modes, the count since the last
     * key meshing, kept between 0 and 1023 between calls.
     */
    int processed;
    boolean firstBlock;
    private static final byte[] sboxTc26C = new byte[] { 58, 105, 75, 110, 82, 39, -29, -96, -74, 69, -51, -8, -60, -80, 48, 65, 12, 62, -14, 55, -11, -115, -89, -118, 43, 120, 30, 85, -113, 26, 105, 6, -98, -63, 88, -35, -40, -85, 37, -30, 109, -14, 122, 116, 17, 15, -127, 25, 64, -106, -44, 35, -29, 84, 15, -65, 121, -29, -68, -52, -89, -36, -106, -101};
    private static final byte[] sboxTc26B = new byte[] { 108, -53, 87, 24, -124, -125, -33, 126, 38, 37, -11, -30, 50, 24, 106, -43, -102, -46, -104, 6, -91, 79, 33, 89, 91, -6, -58, -127, -55, 109, -83, 60, 30, 126, -80, 79, -24, 1, 121, -12, 77, -89, -125, -85, 119, 84, 30, 96, -80, 60, 75, -99, -45, -23, 52, -54, 15, -106, -30, -77, -15, -80, 12, 39};
    private static final byte[] sboxDA = new byte[] { 90, 71, 119, 29, -12, -81, 102, 62, 69, 124, 36, -92, 6, -50, 75, -111, 40, 9, -39, 87, -47, -12, -100, -80, -77, 33, -14, 69, -105, -128, 10, -6, 29, -29, -95, -125, 124, 27, 24, 108, 110, 101, 80, 120, 48, 82, -66, -17, -55, -42, -113, -42, -30, -70, -19, 2, -85, -104, -61, 41, -113, 61, 53, -53};
    private static final byte[] sboxTc26A = new byte[] { -52, -65, 44, -49, 36, 123, 66, -83, 70, 61, -82, -111, -78, -56, -45, 102, -22, -107, 4, -21, 55, -26, -5, 80, -103, 0, 57, -34, 11, -39, -128, 9, -34, 106, -99, -70, 104, 83, -58, -11, 31, -15, 106, 35, -123, -82, 21, 66, -96, 44, 81, 124, 81, 23, -24, -121, -3, -126, 127, 24, 115, 68, -73, 52};
    private static final byte[] sboxTc26E = new byte[] { -102, 11, 36, 126, 56, 39, 108, -106, 28, -23, -128, -94, 100, -68, 83, 31, -122, 94, 57, -59, -81, -44, -11, -15, 81, -125, -86, 10, -27, -86, -50, -36, -2, 31, 119, -121, 114, 77, 66, 104, -51, 112, 17, 52, -69, -59, -24, 93, 32, 54, -33, 35, -45, -15, 13, 64, 9, 98, -106, -71, 71, -104, -69, -21};
    private static final byte[] sboxTc26D = new byte[] { -34, -57, -107, -99, -74, 5, 121, 31, -14, -119, 23, -53, 100, 82, -62, -74, -52, 56, 42, 104, 65, -36, -45, 81, 59, -95, 4, 44, -97, -21, -114, -48, 42, 126, -79, 3, 88, 67, 59, -23, 121, 109, 104, 126, -91, -70, -1, 53, -128, 20, 76, -126, 19, 47, -96, -86, -19, -106, 93, -9, 7, -16, -26, 68};
    private static final byte[] sboxTc26F = new byte[] { -66, -12, 23, 35, 120, -104, -35, 75, -20, -41, 121, -7, 84, 76, -32, -60, 18, -94, 34, -78, 111, -125, 10, -20, -59, 53, -107, -41, -111, -54, -84, 8, -118, 121, -5, 85, 54, -66, -79, 63, -7, 96, 78, -86, 11, 27, 51, 17, -48, -26, 102, 102, -93, 33, -56, -115, 77, 93, 95, 112, 39, 15, -124, -98};

    /**
     * The arrays must exist before setSboxByName, because setSbox copies into sbox and expands
     * into sboxTable without allocating them. A new engine starts in mode 3 with the E-A S-box, no
     * key and an all-zero IV.
     */
    public Gost28147EngineBase() {
        this.workingKey = new WorkingKey();
        // 32 << 1 is 64 bytes, the size of a packed S-box.
        this.sbox = new byte[32 << 1];
        // 32 << 5 is 1024 bytes: four 256-entry tables, one for each byte of a word.
        this.sboxTable = new byte[32 << 5];
        this.iv = new byte[8];
        this.initialIv = new byte[8];
        this.firstBlock = true;
        this.mode = 3;
        this.setSboxByName("E-A");
    }

    /**
     * Reads four bytes as a little-endian 32-bit word. Each shifted byte is masked to its own lane
     * because Java bytes sign-extend: a[offset + 1] = -1 shifts to 0xFFFFFF00, and the mask leaves
     * 0x0000FF00. Bytes 01 02 03 04 give 0x04030201. The lanes never overlap, so + acts like |.
     * Needs offset + 3 < a.length.
     */
    static int readWord(byte[] a, int offset) {
        return (a[offset + 3] << 24 & -16777216) + (a[offset + 2] << 16 & 16711680) + (a[offset + 1] << 8 & 65280) + (0xFF & a[offset]);
    }

    /**
     * Inverse of readWord: stores the word little-endian, and each byte cast keeps the low 8 bits
     * of its shift, so 0x04030201 becomes 01 02 03 04.
     */
    static void writeWord(int word, byte[] a, int offset) {
        a[offset + 3] = (byte)(word >>> 24);
        a[offset + 2] = (byte)(word >>> 16);
        a[offset + 1] = (byte)(word >>> 8);
        a[offset] = (byte)word;
    }

    /**
     * Expands a 64-byte S-box into four 256-entry byte tables, so a round can substitute a whole
     * byte with one lookup. The S-box is laid out as 16 rows of 4 bytes, each byte holding two
     * 4-bit substitutions. Table i serves byte i of a word, and entry (j << 4) + k joins the high
     * nibble of row j with the low nibble of row k in column i. For example, input byte 0x3A in
     * position 0 maps to t[58] = (a[40] & 0x0F) ^ (a[12] & 0xF0).
     */
    static void expandSbox(byte[] a, byte[] t) {
        if (a == null) {
            throw new IllegalArgumentException("sbox is null");
        }
        if (a.length != 32 << 1) {
            throw new IllegalArgumentException("invalid sbox length");
        }
        if (t == null) {
            throw new IllegalArgumentException("sbox is null");
        }
        if (t.length != 32 << 5) {
            throw new IllegalArgumentException("invalid sbox length");
        }
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 16; ++j) {
                // The high nibble is kept in place rather than shifted down, so XOR with the low
                // nibble simply joins the two halves.
                byte mask = (byte)(a[j * 4 + i] & 240);
                for (int k = 0; k < 16; ++k) {
                    t[(i << 8) + (j << 4) + k] = (byte)((a[k * 4 + i] & 15) ^ mask);
                }
            }
        }
    }

    /**
     * Runs one 8-byte block through the 32-round encryptRound and writes it to out. Both words are
     * read before any byte is written, so in and out may be the same array at the same offset. The
     * temporary words are zeroed before returning.
     */
    static void encryptBlock(int[] w, byte[] in, int inOff, byte[] out, int outOff, byte[] table) {
        int[] b = new int[2];
        b[0] = readWord(in, inOff);
        b[1] = readWord(in, inOff + 4);
        encryptRound(w, b, 0, table);
        writeWord(b[0], out, outOff);
        writeWord(b[1], out, outOff + 4);
        b[1] = 0;
        b[0] = 0;
    }

    /**
     * Applies the 16-round encryptHalves to the first 8 bytes of d and writes them back in place;
     * encryptIv uses it on the IV.
     */
    static void encryptBlockInPlace(int[] w, byte[] d, byte[] table) {
        int[] b = new int[] { readWord(d, 0), readWord(d, 4) };
        encryptHalves(w, b, table);
        writeWord(b[0], d, 0);
        writeWord(b[1], d, 4);
    }

    // 32 rounds: key words 0..7, then 7..0 three times
    static void encryptRound(int[] w, int[] b, int off, byte[] s) {
        // Every round adds a key word to one half modulo 2^32, substitutes its four bytes through
        // the four quarters of s, rotates left by 11 and XORs the result into the other half; the
        // target half alternates from round to round.
        int x = b[off];
        int y = b[off + 1];
        int sum;
        sum = x + w[0];
        // By Java precedence this is (s[a] & 255) ^ ((s[b] << 8) & 65535) ^ ((s[c] << 16) &
        // 16777215) ^ (s[d] << 24). The masks drop the sign extension of negative table bytes:
        // s[b] = -1 gives 0xFFFFFF00 before masking and 0x0000FF00 after, while << 24 pushes the
        // extension out by itself. The offsets 256, 512 and 768 select the tables for bytes 1, 2
        // and 3.
        sum = s[sum & 255] & 255 ^ s[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ s[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ s[(sum >>> 24 & 255) + 768] << 24;
        // Left rotation by 11 bits: 0x00000001 becomes 0x00000800, and 0x00200000 wraps around to
        // 0x00000001.
        y ^= sum << 11 | sum >>> 21;
        sum = y + w[1];
        sum = s[sum & 255] & 255 ^ s[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ s[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ s[(sum >>> 24 & 255) + 768] << 24;
        x ^= sum << 11 | sum >>> 21;
        sum = x + w[2];
        sum = s[sum & 255] & 255 ^ s[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ s[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ s[(sum >>> 24 & 255) + 768] << 24;
        y ^= sum << 11 | sum >>> 21;
        sum = y + w[3];
        sum = s[sum & 255] & 255 ^ s[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ s[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ s[(sum >>> 24 & 255) + 768] << 24;
        x ^= sum << 11 | sum >>> 21;
        sum = x + w[4];
        sum = s[sum & 255] & 255 ^ s[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ s[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ s[(sum >>> 24 & 255) + 768] << 24;
        y ^= sum << 11 | sum >>> 21;
        sum = y + w[5];
        sum = s[sum & 255] & 255 ^ s[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ s[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ s[(sum >>> 24 & 255) + 768] << 24;
        x ^= sum << 11 | sum >>> 21;
        sum = x + w[6];
        sum = s[sum & 255] & 255 ^ s[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ s[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ s[(sum >>> 24 & 255) + 768] << 24;
        y ^= sum << 11 | sum >>> 21;
        sum = y + w[7];
        sum = s[sum & 255] & 255 ^ s[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ s[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ s[(sum >>> 24 & 255) + 768] << 24;
        x ^= sum << 11 | sum >>> 21;
        // The key order reverses here, and the remaining 24 rounds run key words 7 down to 0,
        // three times.
        sum = x + w[7];
        sum = s[sum & 255] & 255 ^ s[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ s[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ s[(sum >>> 24 & 255) + 768] << 24;
        y ^= sum << 11 | sum >>> 21;
        sum = y + w[6];
        sum = s[sum & 255] & 255 ^ s[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ s[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ s[(sum >>> 24 & 255) + 768] << 24;
        x ^= sum << 11 | sum >>> 21;
        sum = x + w[5];
        sum = s[sum & 255] & 255 ^ s[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ s[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ s[(sum >>> 24 & 255) + 768] << 24;
        y ^= sum << 11 | sum >>> 21;
        sum = y + w[4];
        sum = s[sum & 255] & 255 ^ s[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ s[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ s[(sum >>> 24 & 255) + 768] << 24;
        x ^= sum << 11 | sum >>> 21;
        sum = x + w[3];
        sum = s[sum & 255] & 255 ^ s[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ s[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ s[(sum >>> 24 & 255) + 768] << 24;
        y ^= sum << 11 | sum >>> 21;
        sum = y + w[2];
        sum = s[sum & 255] & 255 ^ s[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ s[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ s[(sum >>> 24 & 255) + 768] << 24;
        x ^= sum << 11 | sum >>> 21;
        sum = x + w[1];
        sum = s[sum & 255] & 255 ^ s[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ s[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ s[(sum >>> 24 & 255) + 768] << 24;
        y ^= sum << 11 | sum >>> 21;
        sum = y + w[0];
        sum = s[sum & 255] & 255 ^ s[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ s[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ s[(sum >>> 24 & 255) + 768] << 24;
        x ^= sum << 11 | sum >>> 21;
        sum = x + w[7];
        sum = s[sum & 255] & 255 ^ s[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ s[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ s[(sum >>> 24 & 255) + 768] << 24;
        y ^= sum << 11 | sum >>> 21;
        sum = y + w[6];
        sum = s[sum & 255] & 255 ^ s[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ s[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ s[(sum >>> 24 & 255) + 768] << 24;
        x ^= sum << 11 | sum >>> 21;
        sum = x + w[5];
        sum = s[sum & 255] & 255 ^ s[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ s[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ s[(sum >>> 24 & 255) + 768] << 24;
        y ^= sum << 11 | sum >>> 21;
        sum = y + w[4];
        sum = s[sum & 255] & 255 ^ s[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ s[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ s[(sum >>> 24 & 255) + 768] << 24;
        x ^= sum << 11 | sum >>> 21;
        sum = x + w[3];
        sum = s[sum & 255] & 255 ^ s[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ s[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ s[(sum >>> 24 & 255) + 768] << 24;
        y ^= sum << 11 | sum >>> 21;
        sum = y + w[2];
        sum = s[sum & 255] & 255 ^ s[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ s[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ s[(sum >>> 24 & 255) + 768] << 24;
        x ^= sum << 11 | sum >>> 21;
        sum = x + w[1];
        sum = s[sum & 255] & 255 ^ s[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ s[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ s[(sum >>> 24 & 255) + 768] << 24;
        y ^= sum << 11 | sum >>> 21;
        sum = y + w[0];
        sum = s[sum & 255] & 255 ^ s[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ s[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ s[(sum >>> 24 & 255) + 768] << 24;
        x ^= sum << 11 | sum >>> 21;
        sum = x + w[7];
        sum = s[sum & 255] & 255 ^ s[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ s[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ s[(sum >>> 24 & 255) + 768] << 24;
        y ^= sum << 11 | sum >>> 21;
        sum = y + w[6];
        sum = s[sum & 255] & 255 ^ s[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ s[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ s[(sum >>> 24 & 255) + 768] << 24;
        x ^= sum << 11 | sum >>> 21;
        sum = x + w[5];
        sum = s[sum & 255] & 255 ^ s[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ s[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ s[(sum >>> 24 & 255) + 768] << 24;
        y ^= sum << 11 | sum >>> 21;
        sum = y + w[4];
        sum = s[sum & 255] & 255 ^ s[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ s[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ s[(sum >>> 24 & 255) + 768] << 24;
        x ^= sum << 11 | sum >>> 21;
        sum = x + w[3];
        sum = s[sum & 255] & 255 ^ s[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ s[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ s[(sum >>> 24 & 255) + 768] << 24;
        y ^= sum << 11 | sum >>> 21;
        sum = y + w[2];
        sum = s[sum & 255] & 255 ^ s[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ s[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ s[(sum >>> 24 & 255) + 768] << 24;
        x ^= sum << 11 | sum >>> 21;
        sum = x + w[1];
        sum = s[sum & 255] & 255 ^ s[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ s[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ s[(sum >>> 24 & 255) + 768] << 24;
        y ^= sum << 11 | sum >>> 21;
        sum = y + w[0];
        sum = s[sum & 255] & 255 ^ s[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ s[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ s[(sum >>> 24 & 255) + 768] << 24;
        x ^= sum << 11 | sum >>> 21;
        // The halves go back in exchanged positions, y into the first word and x into the second,
        // which is what lets decryptRound undo this method.
        b[off + 1] = x;
        b[off] = y;
    }

    // 16 rounds: key words 0..7 twice
    static void encryptHalves(int[] w, int[] b, byte[] table) {
        // Same round function as encryptRound but only 16 rounds, using table for the
        // substitution.
        int x = b[0];
        int y = b[1];
        int sum;
        sum = x + w[0];
        sum = table[sum & 255] & 255 ^ table[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ table[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ table[(sum >>> 24 & 255) + 768] << 24;
        y ^= sum << 11 | sum >>> 21;
        sum = y + w[1];
        sum = table[sum & 255] & 255 ^ table[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ table[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ table[(sum >>> 24 & 255) + 768] << 24;
        x ^= sum << 11 | sum >>> 21;
        sum = x + w[2];
        sum = table[sum & 255] & 255 ^ table[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ table[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ table[(sum >>> 24 & 255) + 768] << 24;
        y ^= sum << 11 | sum >>> 21;
        sum = y + w[3];
        sum = table[sum & 255] & 255 ^ table[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ table[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ table[(sum >>> 24 & 255) + 768] << 24;
        x ^= sum << 11 | sum >>> 21;
        sum = x + w[4];
        sum = table[sum & 255] & 255 ^ table[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ table[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ table[(sum >>> 24 & 255) + 768] << 24;
        y ^= sum << 11 | sum >>> 21;
        sum = y + w[5];
        sum = table[sum & 255] & 255 ^ table[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ table[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ table[(sum >>> 24 & 255) + 768] << 24;
        x ^= sum << 11 | sum >>> 21;
        sum = x + w[6];
        sum = table[sum & 255] & 255 ^ table[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ table[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ table[(sum >>> 24 & 255) + 768] << 24;
        y ^= sum << 11 | sum >>> 21;
        sum = y + w[7];
        sum = table[sum & 255] & 255 ^ table[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ table[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ table[(sum >>> 24 & 255) + 768] << 24;
        x ^= sum << 11 | sum >>> 21;
        sum = x + w[0];
        sum = table[sum & 255] & 255 ^ table[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ table[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ table[(sum >>> 24 & 255) + 768] << 24;
        y ^= sum << 11 | sum >>> 21;
        sum = y + w[1];
        sum = table[sum & 255] & 255 ^ table[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ table[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ table[(sum >>> 24 & 255) + 768] << 24;
        x ^= sum << 11 | sum >>> 21;
        sum = x + w[2];
        sum = table[sum & 255] & 255 ^ table[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ table[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ table[(sum >>> 24 & 255) + 768] << 24;
        y ^= sum << 11 | sum >>> 21;
        sum = y + w[3];
        sum = table[sum & 255] & 255 ^ table[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ table[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ table[(sum >>> 24 & 255) + 768] << 24;
        x ^= sum << 11 | sum >>> 21;
        sum = x + w[4];
        sum = table[sum & 255] & 255 ^ table[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ table[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ table[(sum >>> 24 & 255) + 768] << 24;
        y ^= sum << 11 | sum >>> 21;
        sum = y + w[5];
        sum = table[sum & 255] & 255 ^ table[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ table[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ table[(sum >>> 24 & 255) + 768] << 24;
        x ^= sum << 11 | sum >>> 21;
        sum = x + w[6];
        sum = table[sum & 255] & 255 ^ table[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ table[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ table[(sum >>> 24 & 255) + 768] << 24;
        y ^= sum << 11 | sum >>> 21;
        sum = y + w[7];
        sum = table[sum & 255] & 255 ^ table[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ table[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ table[(sum >>> 24 & 255) + 768] << 24;
        x ^= sum << 11 | sum >>> 21;
        // No exchange here: x returns to b[0] and y to b[1], unlike the two 32-round methods.
        b[0] = x;
        b[1] = y;
    }

    /**
     * Returns a fresh copy of the registered S-box, so callers cannot alter the shared table. The
     * name is upper-cased first, so "e-tc26-a" finds "E-TC26-A". An unknown name throws
     * IllegalArgumentException, and a null name fails in toUpperCase.
     */
    public static byte[] lookupSbox(String name) {
        byte[] sbox = (byte[])sboxRegistry.get(name.toUpperCase());
        if (sbox == null) {
            throw new IllegalArgumentException("unknown S-Box name: " + name);
        }
        byte[] copy = new byte[sbox.length];
        System.arraycopy(sbox, 0, copy, 0, copy.length);
        return copy;
    }

    /**
     * Derives a 32-byte key from the first 32 bytes of ukm and eight selector bytes uka, which
     * must have at least 8 entries. The copy of ukm is passed through Util.invert. Eight steps
     * then each build an 8-byte value sk and transform the whole 32-byte buffer in place, using an
     * ECB engine keyed by the buffer's own current contents with sk as its IV argument.
     */
    public static byte[] diversifyKey(byte[] uka, byte[] ukm, byte[] sbox) {
        byte[] da = new byte[32];
        byte[] sk = new byte[8];
        int[] cij = new int[2];
        Gost28147EngineBase gost = new Gost28147EcbEngine();
        if (uka == null) {
            throw new IllegalArgumentException("iv is null");
        }
        if (ukm == null) {
            throw new IllegalArgumentException("key is null");
        }
        if (sbox == null) {
            throw new IllegalArgumentException("sbox is null");
        }
        if (ukm.length < 32) {
            throw new IllegalArgumentException("key length is too small: " + ukm.length);
        }
        System.arraycopy(ukm, 0, da, 0, da.length);
        Util.invert(da);
        // Step s uses the bits of uka[s], where bit i decides which sum word i of the current
        // buffer joins. For uka[s] = 0x05, words 0 and 2 go into cij[0] and words 1 and 3 to 7 go
        // into cij[1]; each sum wraps modulo 2^32.
        for (int s = 0; s < 8; ++s) {
            int j;
            cij[0] = 0;
            cij[1] = 0;
            for (int i = 0; i < 8; ++i) {
                j = readWord(da, 4 * i);
                if ((uka[s] & 1 << i) != 0) {
                    cij[0] = cij[0] + j;
                    continue;
                }
                cij[1] = cij[1] + j;
            }
            // The two sums form sk little-endian, with cij[0] in bytes 0 to 3 and cij[1] in bytes
            // 4 to 7.
            writeWord(cij[0], sk, 0);
            writeWord(cij[1], sk, 4);
            // Each step keys the engine with the buffer as it stands, so every step depends on all
            // earlier ones; processBytes then overwrites da in place through processBlocks.
            gost.setup(true, new GostKey(da), sk, sbox);
            gost.processBytes(da, da);
        }
        // Clears the engine's key and state after the last step; cij and sk go to Util.destroy,
        // while da is returned to the caller.
        gost.clearState();
        Util.destroy(cij);
        Util.destroy(sk);
        return da;
    }

    /**
     * Same shape as encryptBlock but uses decryptRound. Both words are read before any byte is
     * written, so refillBuffer can pass the same array and offset for input and output.
     */
    static void decryptBlock(int[] w, byte[] in, int inOff, byte[] out, int outOff, byte[] table) {
        int[] b = new int[2];
        b[0] = readWord(in, inOff);
        b[1] = readWord(in, inOff + 4);
        decryptRound(w, b, 0, table);
        writeWord(b[0], out, outOff);
        writeWord(b[1], out, outOff + 4);
        b[1] = 0;
        b[0] = 0;
    }

    // 32 rounds: key words 0..7 three times, then 7..0
    static void decryptRound(int[] w, int[] b, int off, byte[] sbox) {
        // Key words run 0 to 7 for the first 24 rounds and 7 down to 0 for the last 8. That is
        // exactly encryptRound's sequence reversed, so with the exchanged output halves each of
        // the two methods undoes the other.
        int x = b[off];
        int y = b[off + 1];
        int sum;
        sum = x + w[0];
        sum = sbox[sum & 255] & 255 ^ sbox[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ sbox[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ sbox[(sum >>> 24 & 255) + 768] << 24;
        y ^= sum << 11 | sum >>> 21;
        sum = y + w[1];
        sum = sbox[sum & 255] & 255 ^ sbox[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ sbox[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ sbox[(sum >>> 24 & 255) + 768] << 24;
        x ^= sum << 11 | sum >>> 21;
        sum = x + w[2];
        sum = sbox[sum & 255] & 255 ^ sbox[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ sbox[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ sbox[(sum >>> 24 & 255) + 768] << 24;
        y ^= sum << 11 | sum >>> 21;
        sum = y + w[3];
        sum = sbox[sum & 255] & 255 ^ sbox[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ sbox[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ sbox[(sum >>> 24 & 255) + 768] << 24;
        x ^= sum << 11 | sum >>> 21;
        sum = x + w[4];
        sum = sbox[sum & 255] & 255 ^ sbox[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ sbox[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ sbox[(sum >>> 24 & 255) + 768] << 24;
        y ^= sum << 11 | sum >>> 21;
        sum = y + w[5];
        sum = sbox[sum & 255] & 255 ^ sbox[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ sbox[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ sbox[(sum >>> 24 & 255) + 768] << 24;
        x ^= sum << 11 | sum >>> 21;
        sum = x + w[6];
        sum = sbox[sum & 255] & 255 ^ sbox[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ sbox[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ sbox[(sum >>> 24 & 255) + 768] << 24;
        y ^= sum << 11 | sum >>> 21;
        sum = y + w[7];
        sum = sbox[sum & 255] & 255 ^ sbox[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ sbox[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ sbox[(sum >>> 24 & 255) + 768] << 24;
        x ^= sum << 11 | sum >>> 21;
        sum = x + w[0];
        sum = sbox[sum & 255] & 255 ^ sbox[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ sbox[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ sbox[(sum >>> 24 & 255) + 768] << 24;
        y ^= sum << 11 | sum >>> 21;
        sum = y + w[1];
        sum = sbox[sum & 255] & 255 ^ sbox[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ sbox[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ sbox[(sum >>> 24 & 255) + 768] << 24;
        x ^= sum << 11 | sum >>> 21;
        sum = x + w[2];
        sum = sbox[sum & 255] & 255 ^ sbox[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ sbox[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ sbox[(sum >>> 24 & 255) + 768] << 24;
        y ^= sum << 11 | sum >>> 21;
        sum = y + w[3];
        sum = sbox[sum & 255] & 255 ^ sbox[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ sbox[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ sbox[(sum >>> 24 & 255) + 768] << 24;
        x ^= sum << 11 | sum >>> 21;
        sum = x + w[4];
        sum = sbox[sum & 255] & 255 ^ sbox[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ sbox[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ sbox[(sum >>> 24 & 255) + 768] << 24;
        y ^= sum << 11 | sum >>> 21;
        sum = y + w[5];
        sum = sbox[sum & 255] & 255 ^ sbox[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ sbox[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ sbox[(sum >>> 24 & 255) + 768] << 24;
        x ^= sum << 11 | sum >>> 21;
        sum = x + w[6];
        sum = sbox[sum & 255] & 255 ^ sbox[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ sbox[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ sbox[(sum >>> 24 & 255) + 768] << 24;
        y ^= sum << 11 | sum >>> 21;
        sum = y + w[7];
        sum = sbox[sum & 255] & 255 ^ sbox[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ sbox[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ sbox[(sum >>> 24 & 255) + 768] << 24;
        x ^= sum << 11 | sum >>> 21;
        sum = x + w[0];
        sum = sbox[sum & 255] & 255 ^ sbox[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ sbox[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ sbox[(sum >>> 24 & 255) + 768] << 24;
        y ^= sum << 11 | sum >>> 21;
        sum = y + w[1];
        sum = sbox[sum & 255] & 255 ^ sbox[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ sbox[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ sbox[(sum >>> 24 & 255) + 768] << 24;
        x ^= sum << 11 | sum >>> 21;
        sum = x + w[2];
        sum = sbox[sum & 255] & 255 ^ sbox[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ sbox[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ sbox[(sum >>> 24 & 255) + 768] << 24;
        y ^= sum << 11 | sum >>> 21;
        sum = y + w[3];
        sum = sbox[sum & 255] & 255 ^ sbox[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ sbox[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ sbox[(sum >>> 24 & 255) + 768] << 24;
        x ^= sum << 11 | sum >>> 21;
        sum = x + w[4];
        sum = sbox[sum & 255] & 255 ^ sbox[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ sbox[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ sbox[(sum >>> 24 & 255) + 768] << 24;
        y ^= sum << 11 | sum >>> 21;
        sum = y + w[5];
        sum = sbox[sum & 255] & 255 ^ sbox[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ sbox[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ sbox[(sum >>> 24 & 255) + 768] << 24;
        x ^= sum << 11 | sum >>> 21;
        sum = x + w[6];
        sum = sbox[sum & 255] & 255 ^ sbox[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ sbox[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ sbox[(sum >>> 24 & 255) + 768] << 24;
        y ^= sum << 11 | sum >>> 21;
        sum = y + w[7];
        sum = sbox[sum & 255] & 255 ^ sbox[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ sbox[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ sbox[(sum >>> 24 & 255) + 768] << 24;
        x ^= sum << 11 | sum >>> 21;
        sum = x + w[7];
        sum = sbox[sum & 255] & 255 ^ sbox[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ sbox[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ sbox[(sum >>> 24 & 255) + 768] << 24;
        y ^= sum << 11 | sum >>> 21;
        sum = y + w[6];
        sum = sbox[sum & 255] & 255 ^ sbox[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ sbox[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ sbox[(sum >>> 24 & 255) + 768] << 24;
        x ^= sum << 11 | sum >>> 21;
        sum = x + w[5];
        sum = sbox[sum & 255] & 255 ^ sbox[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ sbox[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ sbox[(sum >>> 24 & 255) + 768] << 24;
        y ^= sum << 11 | sum >>> 21;
        sum = y + w[4];
        sum = sbox[sum & 255] & 255 ^ sbox[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ sbox[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ sbox[(sum >>> 24 & 255) + 768] << 24;
        x ^= sum << 11 | sum >>> 21;
        sum = x + w[3];
        sum = sbox[sum & 255] & 255 ^ sbox[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ sbox[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ sbox[(sum >>> 24 & 255) + 768] << 24;
        y ^= sum << 11 | sum >>> 21;
        sum = y + w[2];
        sum = sbox[sum & 255] & 255 ^ sbox[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ sbox[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ sbox[(sum >>> 24 & 255) + 768] << 24;
        x ^= sum << 11 | sum >>> 21;
        sum = x + w[1];
        sum = sbox[sum & 255] & 255 ^ sbox[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ sbox[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ sbox[(sum >>> 24 & 255) + 768] << 24;
        y ^= sum << 11 | sum >>> 21;
        sum = y + w[0];
        sum = sbox[sum & 255] & 255 ^ sbox[(sum >>> 8 & 255) + 256] << 8 & 65535 ^ sbox[(sum >>> 16 & 255) + 512] << 16 & 16777215 ^ sbox[(sum >>> 24 & 255) + 768] << 24;
        x ^= sum << 11 | sum >>> 21;
        b[off + 1] = x;
        b[off] = y;
    }

    /**
     * Transforms len bytes of a starting at off and writes the result over the input; the length
     * policy of processBlocks applies.
     */
    public int processInPlace(byte[] a, int off, int len) {
        return this.processBlocks(a, off, a, off, len);
    }

    /**
     * Only the field changes; processed is not adjusted, so a switch between mode 0 and another
     * mode partway through carries the old count over.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Accepts only a GostKey of at least 32 bytes. The old words are cleared first, then the first
     * 32 bytes of the key data become eight little-endian words, and the array from getKey goes to
     * Util.destroy once it is loaded.
     */
    void setKey(SymmetricKey key) {
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }
        if (!(key instanceof GostKey)) {
            throw new IllegalArgumentException("unknown key class: " + key.getClass().getName());
        }
        GostKey k = (GostKey)key;
        if (k.getLength() < 32) {
            throw new IllegalArgumentException("invalid key length");
        }
        this.workingKey.clearKey();
        byte[] kdata = k.getKey();
        this.workingKey.loadKey(kdata, 0);
        Util.destroy(kdata);
    }

    /**
     * Sets up for encryption with a null IV.
     */
    public void init(SymmetricKey key, byte[] sbox) {
        this.setup(true, key, null, sbox);
    }

    /**
     * Always passes mode 3; call initAndReset directly to pass any other mode.
     */
    public void setup(boolean encryption, SymmetricKey key, byte[] iv, byte[] sbox) {
        this.initAndReset(encryption, key, iv, sbox, 3);
    }

    /**
     * Each subclass implements this; initAndReset calls it before zeroing the byte count.
     */
    abstract void initEngine(boolean encryption, SymmetricKey key, byte[] iv, byte[] sbox, int mode);

    /**
     * A null IV means all zeros; otherwise at least 8 bytes are required and only the first 8 are
     * used. Afterwards iv and initialIv are equal, so reset later restores this value.
     */
    void setIv(byte[] iv) {
        if (iv == null) {
            for (int i = 0; i < this.iv.length; ++i) {
                this.iv[i] = 0;
            }
        } else {
            if (iv.length < 8) {
                throw new IllegalArgumentException("invalid IV length");
            }
            System.arraycopy(iv, 0, this.iv, 0, 8);
        }
        System.arraycopy(this.iv, 0, this.initialIv, 0, 8);
    }

    /**
     * Same as the three-argument form, starting at offset 0.
     */
    public int processInPlace(byte[] a, int len) {
        return this.processBlocks(a, 0, a, 0, len);
    }

    /**
     * Transforms len bytes from in to out. Outside mode 0, processBlocks calls it only with runs
     * that end at or before the next 1024-byte meshing point.
     */
    abstract int processEngine(byte[] in, int inOff, byte[] out, int outOff, int len);

    /**
     * Processes the whole of in into out, starting at offset 0 of each.
     */
    public int processBytes(byte[] in, byte[] out) {
        return this.processBlocks(in, 0, out, 0, in.length);
    }

    /**
     * Returns to the first-block state with a zero count, clears the key words and passes sbox and
     * iv to Util.destroy; sboxTable and initialIv are left as they are.
     */
    public void clearState() {
        this.firstBlock = true;
        this.processed = 0;
        this.workingKey.clearKey();
        Util.destroy(this.sbox);
        Util.destroy(this.iv);
    }

    /**
     * Looks up a registered S-box by name, ignoring case, and installs it; an unknown name throws.
     */
    final void setSboxByName(String name) {
        this.setSbox(Gost28147EngineBase.lookupSbox(name));
    }

    /**
     * The subclass initialises first; then the byte count is zeroed, so key meshing or the mode 0
     * limit starts afresh.
     */
    public void initAndReset(boolean encryption, SymmetricKey key, byte[] iv, byte[] sbox, int mode) {
        this.initEngine(encryption, key, iv, sbox, mode);
        this.processed = 0;
    }

    /**
     * Requires exactly 64 bytes. It stores a copy in sbox and rebuilds the 1024-byte sboxTable
     * that the round methods index; the caller's array is not kept.
     */
    public void setSbox(byte[] sbox) {
        if (sbox == null) {
            throw new IllegalArgumentException("sbox is null");
        }
        if (sbox.length != 32 << 1) {
            throw new IllegalArgumentException("invalid sbox length");
        }
        System.arraycopy(sbox, 0, this.sbox, 0, sbox.length);
        Gost28147EngineBase.expandSbox(sbox, this.sboxTable);
    }

    // In mode 0 the total length is limited; otherwise the key is meshed after every 1024 bytes
    public int processBlocks(byte[] in, int inOff, byte[] out, int outOff, int inLen) {
        int pos = 0;
        int processed;
        // In mode 0 the count is raised before the check, so a call that passes the limit leaves
        // processed above it. Later calls with non-negative lengths then also throw until
        // clearState, reset or initAndReset zeroes the count. Otherwise the whole input goes to
        // processEngine in one run and its result is returned.
        if (this.mode == 0) {
            if ((this.processed += inLen) > 4000000) {
                throw new IllegalArgumentException("too long data: " + this.processed);
            }
            return this.processEngine(in, inOff, out, outOff, inLen);
        }
        // Each run ends at the next 1024-byte boundary. With processed = 1000 and inLen = 100, the
        // first run is 24 bytes; it reaches 1024, so refillBuffer runs and processed returns to 0.
        // The remaining 76 bytes form a second run, leaving processed = 76 and returning 100.
        while (inLen > 0) {
            // 32 << 5 is 1024, the number of bytes processed between key meshings.
            processed = Math.min(inLen, (32 << 5) - this.processed);
            this.processEngine(in, inOff + pos, out, outOff + pos, processed);
            pos += processed;
            inLen -= processed;
            this.processed += processed;
            // The loop leaves without meshing only when the input runs out before a boundary.
            // Input that ends exactly on a boundary meshes at once, so the next call starts with
            // the new key and a count of 0.
            if (inLen == 0 && this.processed < 32 << 5) break;
            this.refillBuffer();
            // If processed was at most 1024 on entry, it is exactly 1024 here, and this brings it
            // back to 0.
            this.processed %= 32 << 5;
        }
        // Returns the number of bytes handed to processEngine, which is the original inLen for
        // non-negative input; processEngine's own return values are not used in this branch.
        return pos;
    }

    /**
     * Wipes state through clearState and always returns null; no final block is produced.
     */
    public byte[] doFinal() {
        this.clearState();
        return null;
    }

    /**
     * Allocates an output the same length as in and fills it through processBlocks.
     */
    public byte[] transform(byte[] in) {
        byte[] out = new byte[in.length];
        this.processBlocks(in, 0, out, 0, in.length);
        return out;
    }

    /**
     * Returns a copy, so callers cannot change the live IV.
     */
    byte[] getIvCopy() {
        byte[] ret = new byte[this.iv.length];
        System.arraycopy(this.iv, 0, ret, 0, ret.length);
        return ret;
    }

    /**
     * Returns the live array, not a copy. Writing into it does not rebuild sboxTable, so the
     * rounds keep using the old expansion.
     */
    public byte[] getSbox() {
        return this.sbox;
    }

    byte[] getSboxTable() {
        return this.sboxTable;
    }

    /**
     * Clears key and state when the garbage collector finalizes the object.
     */
    @Override
    protected void finalize() throws Throwable {
        this.clearState();
        super.finalize();
    }

    // Key meshing: the constant block is transformed with the current key to give the new key
    public void refillBuffer() {
        // w is the live key array, so the assignments to w below change the engine's key directly.
        int[] w = this.workingKey.getKeyWords();
        byte[] work = new byte[32];
        for (int i = 0; i < 8; ++i) {
            Gost28147EngineBase.writeWord(w[i], work, i * 4);
        }
        // All four 8-byte blocks of mixingKey are transformed with the old key, because the loop
        // that overwrites w runs only after the fourth call. The 32 output bytes then become the
        // new key.
        Gost28147EngineBase.encryptBlock(w, mixingKey, 0, work, 0, this.sboxTable);
        Gost28147EngineBase.encryptBlock(w, mixingKey, 8, work, 8, this.sboxTable);
        Gost28147EngineBase.encryptBlock(w, mixingKey, 16, work, 16, this.sboxTable);
        Gost28147EngineBase.encryptBlock(w, mixingKey, 24, work, 24, this.sboxTable);
        for (int i2 = 0; i2 < 8; ++i2) {
            w[i2] = Gost28147EngineBase.readWord(work, i2 * 4);
        }
        // Only modes with the bit of value 2 set, such as 2 and 3, also transform the IV or
        // counter, using decryptBlock under the new key.
        if ((this.mode & 2) != 0) {
            // The counter-mode subclass keeps its state in counterLow and counterHigh rather than
            // iv, so the pair is packed into 8 bytes, transformed and unpacked again.
            if (this instanceof Gost28147CounterMode) {
                byte[] counter = new byte[8];
                Gost28147EngineBase.writeWord(this.counterLow, counter, 0);
                Gost28147EngineBase.writeWord(this.counterHigh, counter, 4);
                Gost28147EngineBase.decryptBlock(w, counter, 0, counter, 0, this.sboxTable);
                this.counterLow = Gost28147EngineBase.readWord(counter, 0);
                this.counterHigh = Gost28147EngineBase.readWord(counter, 4);
                Util.destroy(counter);
            } else {
                Gost28147EngineBase.decryptBlock(w, this.iv, 0, this.iv, 0, this.sboxTable);
            }
        }
        Util.destroy(work);
    }

    /**
     * Runs the 16-round encryptHalves over the IV in place with the current key words, then calls
     * finishRound.
     */
    void encryptIv() {
        Gost28147EngineBase.encryptBlockInPlace(this.workingKey.getKeyWords(), this.iv, this.sboxTable);
        this.workingKey.finishRound();
    }

    /**
     * Restarts from the IV saved by setIv with zero counts. The key, counterLow and counterHigh
     * are left unchanged, so a key already meshed by refillBuffer stays meshed.
     */
    public void reset() {
        this.counter = 0;
        this.processed = 0;
        System.arraycopy(this.initialIv, 0, this.iv, 0, 8);
    }

    static {
        // Lookups upper-case their argument, so every name stored here must be upper case. E-ISO
        // and E-TC26-B refer to the same array, and because lookupSbox copies it, users of one
        // name cannot change the other's table.
        sboxRegistry.put("E-A", Gost28147EngineBase.sboxEA);
        sboxRegistry.put("E-B", sboxEB);
        sboxRegistry.put("E-C", sboxEC);
        sboxRegistry.put("E-D", sboxED);
        sboxRegistry.put("E-TC26-A", sboxTc26A);
        sboxRegistry.put("E-TC26-B", sboxTc26B);
        sboxRegistry.put("E-TC26-C", sboxTc26C);
        sboxRegistry.put("E-TC26-D", sboxTc26D);
        sboxRegistry.put("E-TC26-E", sboxTc26E);
        sboxRegistry.put("E-TC26-F", sboxTc26F);
        sboxRegistry.put("E-ISO", sboxTc26B);
        sboxRegistry.put("D-DEFAULT", defaultSbox);
        sboxRegistry.put("D-A", sboxDA);
    }

    /**
     * Holds the eight 32-bit key words the rounds use; getKeyWords exposes the array itself, which
     * refillBuffer overwrites in place.
     */
    static class WorkingKey {
        private static Random random = new Random();
        private boolean initialized;
        private final int[] keyWords;
        private final int[] tempWords;
        private final boolean flag;

        WorkingKey() {
            this.keyWords = new int[8];
            this.tempWords = new int[8];
            this.initialized = false;
            this.flag = false;
        }

        private void prepareRound() {
        }

        /**
         * Passes both word arrays to Util.destroy and marks the key as not initialized.
         */
        void clearKey() {
            Util.destroy(this.keyWords);
            Util.destroy(this.tempWords);
            this.initialized = false;
        }

        /**
         * Reads eight little-endian words from k starting at off, so k needs at least off + 32
         * bytes; setKey calls this with off 0.
         */
        final void loadKey(byte[] k, int off) {
            for (int i = 0; i < 8; ++i) {
                this.keyWords[i] = Gost28147EngineBase.readWord(k, 4 * i + off);
            }
            this.prepareRound();
            this.finishRound();
        }

        /**
         * Packs the current words back into 32 little-endian bytes and wraps them in a GostKey;
         * the temporary byte array goes to Util.destroy afterwards.
         */
        GostKey exportKey() {
            int[] kwords = this.getKeyWords();
            byte[] kdata = new byte[32];
            for (int i = 0; i < 8; ++i) {
                Gost28147EngineBase.writeWord(kwords[i], kdata, i * 4);
            }
            GostKey key = new GostKey(kdata);
            Util.destroy(kdata);
            this.finishRound();
            return key;
        }

        void finishRound() {
        }

        int[] getKeyWords() {
            return this.keyWords;
        }
    }
}
