/*
 * Computes a 256-bit hash over 32-byte blocks, using an S-box table held by a Gost28147EcbEngine.
 * update gathers input into buffer, and for each full block it runs processBlock on the chaining
 * state, adds the block to a running checksum and counts the bytes. doFinal zero-pads any tail,
 * hashes the bit length and then the checksum as two further blocks, and writes 32 bytes.
 * processBlock derives four keys from the state and the block, runs decryptRound on a copy of the
 * state, and then folds state, block and result together through 16-bit linear mixes. One of init,
 * initFromString or initWithKey must set the S-box first; doFinal resets the state afterwards but
 * keeps the S-box.
 */
package ru.daltevan.sccsp_obfuscated;

import ru.daltevan.util.Util;

public class GostHashDigest implements Cloneable {
    /**
     * Chaining value as eight 32-bit words; it is zero after reset unless init is given a start
     * vector.
     */
    private int[] hashState = new int[8];
    /**
     * Holds the bytes of the current block until BLOCK_SIZE of them have arrived.
     */
    private byte[] buffer = new byte[BLOCK_SIZE];
    /**
     * Running 256-bit sum of every absorbed block, hashed as the last block in doFinal.
     */
    private byte[] checksum = new byte[BLOCK_SIZE];
    /**
     * -1 marks a state with no input since reset; update turns it into 0 before it copies
     * anything.
     */
    private int bufferOffset = -1;
    /**
     * Counts the bytes of full blocks absorbed by update plus the tail added in doFinal; doFinal
     * multiplies it by 8 to get the bit length.
     */
    private long byteCount = 0;
    private Gost28147EcbEngine workspace = new Gost28147EcbEngine();
    
    public GostHashDigest()
    {
    }
    
    /**
     * hashState, buffer and checksum are copied element by element and the counters by value,
     * while the S-box is passed through setSbox.
     */
    public GostHashDigest(GostHashDigest other)
    {
        workspace.setSbox(other.getStateCopy());
        System.arraycopy(other.hashState, 0, hashState, 0, other.hashState.length);
        System.arraycopy(other.buffer, 0, buffer, 0, other.buffer.length);
        System.arraycopy(other.checksum, 0, checksum, 0, other.checksum.length);
        bufferOffset = other.bufferOffset;
        byteCount = other.byteCount;
    }
    
    /**
     * Writes value as eight little-endian bytes: for example 320 (0x140) gives 0x40, 0x01 and then
     * six zero bytes.
     */
    private static void encodeLongLE(long value, byte[] buffer, int offset) {
        buffer[offset + 7] = (byte)(value >> 56);
        buffer[offset + 6] = (byte)(value >> 48);
        buffer[offset + 5] = (byte)(value >> 40);
        buffer[offset + 4] = (byte)(value >> 32);
        buffer[offset + 3] = (byte)(value >> 24);
        buffer[offset + 2] = (byte)(value >> 16);
        buffer[offset + 1] = (byte)(value >> 8);
        buffer[offset] = (byte)value;
    }
    
    /**
     * Reads 32 bytes as eight little-endian words, so bytes 01 02 03 04 become 0x04030201; each
     * byte is masked so that sign extension cannot set higher bits.
     */
    private static void bytesToWords(byte[] bytes, int[] word) {
        for (int i = 0; i < 8; i++) {
            word[i] = (((int)bytes[4*i])&0xFF) | 
                    (((int)bytes[4*i+1])<<8 & 0x0000FF00) | 
                    (((int)bytes[4*i+2])<<16 & 0x00FF0000) | 
                    (((int)bytes[4*i+3])<<24 & 0xFF000000);
        }
    }
    
    // One step of the hash function: four encryptions of the state followed by the mixing transformation
    private static void processBlock(
      byte[] x, int[] h,
      int[] s,
      short[] shorts16a, short[] shorts16b, short[] shorts16c, short[] shorts16d,
      int[] u,
      int[] v,
      int[] w,
      int[] k,
      byte[] sBoxBytes)
    {        
        // s is the copy that gets encrypted, while h keeps the incoming state for the output mix.
        System.arraycopy(h, 0, s, 0, h.length);
        System.arraycopy(h, 0, u, 0, h.length);
        bytesToWords(x, v);
        xorWords(u, v, w);
        // The first key is the byte-permuted XOR of the state and the block.
        permuteWords(w, k);
        // Each of the four calls works on the next pair of words in s (offsets 0, 2, 4, 6), each
        // with a freshly derived key.
        Gost28147EngineBase.decryptRound(k, s, 0, sBoxBytes);
        rotateWords(u);
        rotateWords(v);
        rotateWords(v);
        xorWords(u, v, w);
        permuteWords(w, k);
        Gost28147EngineBase.decryptRound(k, s, 2, sBoxBytes);
        rotateWords(u);
        // u is XORed with the constants only here, before the third key.
        xorWords(u, MASK_CONSTANTS, u);
        rotateWords(v);
        rotateWords(v);
        xorWords(u, v, w);
        permuteWords(w, k);
        Gost28147EngineBase.decryptRound(k, s, 4, sBoxBytes);
        rotateWords(u);
        rotateWords(v);
        rotateWords(v);
        xorWords(u, v, w);
        permuteWords(w, k);
        Gost28147EngineBase.decryptRound(k, s, 6, sBoxBytes);
        // Output mix: state, block and encrypted s are split into 16-bit pieces, and the two
        // linear maps combine them into the new h.
        wordsToShorts(h, shorts16a);
        bytesToShorts(x, shorts16b);
        wordsToShorts(s, shorts16c);
        mixShortsOne(shorts16b, shorts16c);
        xorShorts(shorts16a, shorts16b);
        // mixShortsTwo XORs into its first argument, so that argument must start at zero.
        for (int i = 0; i < 16; i++) {
            shorts16d[i] = 0;
        }
        mixShortsTwo(shorts16d, shorts16a);
        shortsToWords(shorts16d, h);
    }
    
    /**
     * Two little-endian bytes form each 16-bit value; the 0xFF00 mask drops the sign bits of the
     * shifted high byte.
     */
    private static void bytesToShorts(byte[] bytes, short[] shorts) {
        for (int i = 0; i < 16; i++) {
            shorts[i] = (short)((bytes[2*i]&0x0000FF) | ((bytes[2*i+1]<<8)&0xFF00));
        }
    }
    
    /**
     * Drops the two lowest words and appends two new ones; because h[0] and h[1] already hold the
     * old h[2] and h[3], the new h[6] is old h0^h2 and the new h[7] is old h1^h3.
     */
    private static void rotateWords(int[] h) {
        int s1 = h[0];
        int s02 = h[1];
        h[0] = h[2];
        h[1] = h[3];
        h[2] = h[4];
        h[3] = h[5];
        h[4] = h[6];
        h[5] = h[7];
        h[6] = s1 ^ h[0];
        h[7] = s02 ^ h[1];
    }
    
    /**
     * Inverse of bytesToWords: 0x04030201 becomes bytes 01 02 03 04.
     */
    private static void wordsToBytes(int[] words, byte[] bytes) {
        for (int i = 0; i < 8; i++) {
            bytes[4*i] = (byte)words[i];
            bytes[4*i+1] = (byte)(words[i]>>>8);
            bytes[4*i+2] = (byte)(words[i]>>>16);
            bytes[4*i+3] = (byte)(words[i]>>>24);
        }
    }
    
    /**
     * Each key word gathers one byte position across four words: k[0] takes the low bytes of h[0],
     * h[2], h[4] and h[6], and k[4] to k[7] do the same for the odd words; addition acts as OR
     * because the bytes never overlap.
     */
    private static void permuteWords(int[] h, int[] k) {
        k[0] = (h[0]&0xFF) + ((h[2]&0xFF)<<8) + ((h[4]&0xFF)<<16) + ((h[6]&0xFF)<<24);
        k[1] = ((h[0]&0x0000FF00)>>>8) + (h[2]&0x0000FF00) + ((h[4]&0x0000FF00)<<8) + ((h[6]&0x0000FF00)<<16);
        k[2] = ((h[0]&0x00FF0000)>>>16) + ((h[2]&0x00FF0000)>>>8) + ((h[4]&0x00FF0000)) + ((h[6]&0x00FF0000)<<8);
        k[3] = ((h[0]&0xFF000000)>>>24) + ((h[2]&0xFF000000)>>>16) + ((h[4]&0xFF000000)>>>8) + ((h[6]&0xFF000000));
        k[4] = (h[1]&0xFF) + ((h[3]&0xFF)<<8) + ((h[5]&0xFF)<<16) + ((h[7]&0xFF)<<24);
        k[5] = ((h[1]&0x0000FF00)>>>8) + (h[3]&0x0000FF00) + ((h[5]&0x0000FF00)<<8) + ((h[7]&0x0000FF00)<<16);
        k[6] = ((h[1]&0x00FF0000)>>>16) + ((h[3]&0x00FF0000)>>>8) + ((h[5]&0x00FF0000)) + ((h[7]&0x00FF0000)<<8);
        k[7] = ((h[1]&0xFF000000)>>>24) + ((h[3]&0xFF000000)>>>16) + ((h[5]&0xFF000000)>>>8) + ((h[7]&0xFF000000));
    }

    /**
     * w may be the same array as u, as the MASK_CONSTANTS step needs, since each line reads u[i]
     * and v[i] before it writes w[i].
     */
    private static void xorWords(int[] u, int[] v, int[] w) {
        w[0] = u[0] ^ v[0];
        w[1] = u[1] ^ v[1];
        w[2] = u[2] ^ v[2];
        w[3] = u[3] ^ v[3];
        w[4] = u[4] ^ v[4];
        w[5] = u[5] ^ v[5];
        w[6] = u[6] ^ v[6];
        w[7] = u[7] ^ v[7];
    }
    
    /**
     * A word 0x12345678 gives 0x5678 and then 0x1234.
     */
    private static void wordsToShorts(int[] words, short[] shorts) {
        for (int i = 0; i < 8; i++) {
            shorts[2*i] = (short)(words[i] & 0x0000FFFF);
            shorts[2*i+1] = (short)((words[i] & 0xFFFF0000) >>> 16);
        }
    }
    
    private static void shortsToWords(short[] shorts, int[] words) {
        for (int i = 0; i < 8; i++) {
            // The low half is masked so that its sign cannot spill into the high 16 bits.
            words[i] = (shorts[2*i] & 0x0000FFFF) | (shorts[2*i+1] << 16);
        }
    }
    
    /**
     * XORs v shifted down by one place into u; the last element instead takes a fixed XOR of six
     * elements of v.
     */
    private static void xorShorts(short[] u, short[] v) {
        u[0] ^= v[1];
        u[1] ^= v[2];
        u[2] ^= v[3];
        u[3] ^= v[4];
        u[4] ^= v[5];
        u[5] ^= v[6];
        u[6] ^= v[7];
        u[7] ^= v[8];
        u[8] ^= v[9];
        u[9] ^= v[10];
        u[10] ^= v[11];
        u[11] ^= v[12];
        u[12] ^= v[13];
        u[13] ^= v[14];
        u[14] ^= v[15];
        u[15] ^= v[0] ^ v[1] ^ v[2] ^ v[3] ^ v[12] ^ v[15];
    }
    
    // Adds the block to the checksum as a 256-bit little-endian number
    private void addToChecksum(byte[] buffer) {
        int s = 0;
        for (int i = 0; i < checksum.length; i++) {
            // Carry example: 0xFF + 0x02 = 0x101 stores 0x01 and carries 1 into the next byte; any
            // carry out of the last byte is dropped.
            s += (checksum[i]&0xFF) + (buffer[i]&0xFF);
            checksum[i] = (byte)s;
            s = s>>>8;
        }
    }
    
    /**
     * Hashes one 32-byte block into state in place, with freshly allocated scratch arrays; doFinal
     * uses it for the tail, the length block and the checksum.
     */
    private void hashBlock(byte[] buffer, int[] state)
    {
        short[] x16a = new short[16];
        short[] x16b = new short[16];
        short[] x16c = new short[16];
        short[] x16d = new short[16];
        int[] u = new int[8];
        int[] v = new int[8];
        int[] w = new int[8];
        int[] k = new int[8];
        
        processBlock(buffer, state, new int[8], x16a, x16b, x16c, x16d, u, v, w, k, workspace.getSboxTable());
    }
    
    /**
     * Folds the encrypted state b into the block pieces a, updating a in place.
     */
    private static void mixShortsOne(short[] a, short[] b)
    {
       a[0] ^= b[12];
       a[1] ^= b[13];
       a[2] ^= b[14];
       a[3] ^= b[15];
       a[4] ^= b[0] ^ b[1] ^ b[2] ^ b[3] ^ b[12] ^ b[15];
       a[5] ^= b[0] ^ b[4] ^ b[12] ^ b[13] ^ b[15];
       a[6] ^= b[0] ^ b[2] ^ b[3] ^ b[5] ^ b[12] ^ b[13] ^ b[14] ^ b[15];
       a[7] ^= b[0] ^ b[2] ^ b[4] ^ b[6] ^ b[12] ^ b[13] ^ b[14];
       a[8] ^= b[1] ^ b[3] ^ b[5] ^ b[7] ^ b[13] ^ b[14] ^ b[15];
       a[9] ^= b[0] ^ b[1] ^ b[3] ^ b[4] ^ b[6] ^ b[8] ^ b[12] ^ b[14];
       a[10] ^= b[1] ^ b[2] ^ b[4] ^ b[5] ^ b[7] ^ b[9] ^ b[13] ^ b[15];
       a[11] ^= b[0] ^ b[1] ^ b[5] ^ b[6] ^ b[8] ^ b[10] ^ b[12] ^ b[14] ^ b[15];
       a[12] ^= b[0] ^ b[3] ^ b[6] ^ b[7] ^ b[9] ^ b[11] ^ b[12] ^ b[13];
       a[13] ^= b[1] ^ b[4] ^ b[7] ^ b[8] ^ b[10] ^ b[12] ^ b[13] ^ b[14];
       a[14] ^= b[2] ^ b[5] ^ b[8] ^ b[9] ^ b[11] ^ b[13] ^ b[14] ^ b[15];
       a[15] ^= b[0] ^ b[1] ^ b[2] ^ b[6] ^ b[9] ^ b[10] ^ b[14];
    }

    private static void mixShortsTwo(short[] a, short[] b)
    {
        a[0] ^= b[1] ^ b[3] ^ b[7] ^ b[10] ^ b[11] ^ b[13] ^ b[14] ^ b[15];
        a[1] ^= b[0] ^ b[1] ^ b[3] ^ b[4] ^ b[8] ^ b[11] ^ b[14];
        a[2] ^= b[1] ^ b[2] ^ b[4] ^ b[5] ^ b[9] ^ b[12] ^ b[15];
        a[3] ^= b[0] ^ b[1] ^ b[5] ^ b[6] ^ b[10] ^ b[12] ^ b[13] ^ b[15];
        a[4] ^= b[0] ^ b[3] ^ b[6] ^ b[7] ^ b[11] ^ b[12] ^ b[13] ^ b[14] ^ b[15];
        a[5] ^= b[0] ^ b[2] ^ b[3] ^ b[4] ^ b[7] ^ b[8] ^ b[13] ^ b[14];
        a[6] ^= b[1] ^ b[3] ^ b[4] ^ b[5] ^ b[8] ^ b[9] ^ b[14] ^ b[15];
        a[7] ^= b[0] ^ b[1] ^ b[3] ^ b[4] ^ b[5] ^ b[6] ^ b[9] ^ b[10] ^ b[12];
        a[8] ^= b[1] ^ b[2] ^ b[4] ^ b[5] ^ b[6] ^ b[7] ^ b[10] ^ b[11] ^ b[13];
        a[9] ^= b[2] ^ b[3] ^ b[5] ^ b[6] ^ b[7] ^ b[8] ^ b[11] ^ b[12] ^ b[14];
        a[10] ^= b[3] ^ b[4] ^ b[6] ^ b[7] ^ b[8] ^ b[9] ^ b[12] ^ b[13] ^ b[15];
        a[11] ^= b[0] ^ b[1] ^ b[2] ^ b[3] ^ b[4] ^ b[5] ^ b[7] ^ b[8] ^ b[9] ^ b[10] ^ b[12] ^ b[13] ^ b[14] ^ b[15];
        a[12] ^= b[0] ^ b[4] ^ b[5] ^ b[6] ^ b[8] ^ b[9] ^ b[10] ^ b[11] ^ b[12] ^ b[13] ^ b[14];
        a[13] ^= b[1] ^ b[5] ^ b[6] ^ b[7] ^ b[9] ^ b[10] ^ b[11] ^ b[12] ^ b[13] ^ b[14] ^ b[15];
        a[14] ^= b[0] ^ b[1] ^ b[3] ^ b[6] ^ b[7] ^ b[8] ^ b[10] ^ b[11] ^ b[13] ^ b[14];
        a[15] ^= b[1] ^ b[2] ^ b[4] ^ b[7] ^ b[8] ^ b[9] ^ b[11] ^ b[12] ^ b[14] ^ b[15];
    }
    
    public int updateByte(byte inByte) {
        // Returns 1, because a one-byte array is always fully absorbed.
        return update(new byte[] { inByte }, 0, 1);
    }

    public int update(byte[] inBuffer, int inOffset, int inLen)
    {
        short[] s16a = new short[16];
        short[] s16b = new short[16];
        short[] s16c = new short[16];
        short[] s16d = new short[16];
        int[] t = new int[8];
        int[] u = new int[8];
        int[] v = new int[8];
        int[] w = new int[8];
        int[] k = new int[8];
        int[] s = new int[8];
        byte[] sBoxBytes = workspace.getSboxTable();
        
        int processed = 0;

        // Null input or a non-positive length returns 0 and leaves all state unchanged.
        if (inBuffer == null)
            return processed;

        if (inLen <= 0)
            return processed;

        // Rejects a range that runs past the end of inBuffer before any state is touched.
        if (inOffset + inLen > inBuffer.length)
            throw new IllegalArgumentException("invalid input buffer length");
        
        // Blocks update the local copy t, which is written back to hashState after the loop.
        System.arraycopy(hashState, 0, t, 0, hashState.length);
        
        int remaining = inLen;
        int read;

        if (bufferOffset == -1)
            bufferOffset = 0;

        // Example: with bufferOffset 20 and inLen 50, the first pass copies 12 bytes and hashes a
        // block, the second copies 32 and hashes again, and the last 6 stay in buffer with
        // bufferOffset 6.
        while (remaining > 0) {
            read = Math.min(remaining, BLOCK_SIZE - bufferOffset);
            System.arraycopy(inBuffer, inOffset, buffer, bufferOffset, read);
            inOffset += read;
            bufferOffset += read;
            remaining -= read;
            processed += read;
            // Only full blocks are hashed here; a partial block waits in buffer for later update
            // calls or for doFinal.
            if (bufferOffset == BLOCK_SIZE) {
                processBlock(buffer, t, s, s16a, s16b, s16c, s16d, u, v, w, k, sBoxBytes);
                byteCount += BLOCK_SIZE;
                addToChecksum(buffer);
                bufferOffset = 0;
            }
        }
        
        System.arraycopy(t, 0, hashState, 0, hashState.length);
        return processed;
    }
    
    /**
     * The block, the chaining state and the digest are all 32 bytes.
     */
    private static final int BLOCK_SIZE = 32;
 
    public void initFromString(String name) {
        // Looks up the S-box by name, then init starts from a zero state.
        byte[] sBox = Gost28147EngineBase.lookupSbox(name);
        init(null, sBox);
    }
    
    public void initWithKey(byte[] key)
    {
        // Passes key as the S-box argument of init, with a zero start state.
        init(null, key);
    }

    public void doFinal(byte[] outBuffer, int outOffset)
    {
        // Padding if necessary
        if (bufferOffset > 0) {
            if (bufferOffset == -1) {
                bufferOffset = 0;
            }
            // Counts only the real tail bytes, not the zero padding; if input ended on a block
            // boundary, no extra block is hashed.
            byteCount += bufferOffset;
            while (bufferOffset < BLOCK_SIZE) {
                buffer[bufferOffset++] = 0;
            }
            addToChecksum(buffer);
            hashBlock(buffer, hashState);
        }

        // Length block with the bit count in its first 8 bytes: for example, 40 bytes hashed gives
        // 320.
        byte[] lengthBuffer = new byte[BLOCK_SIZE];
        encodeLongLE(byteCount*8, lengthBuffer, 0);
        hashBlock(lengthBuffer, hashState);
        // The checksum is hashed last, after the length block.
        hashBlock(checksum, hashState);

        byte[] digest = new byte[32];
        wordsToBytes(hashState, digest);
        Util.invert(digest);

        // outBuffer must have 32 bytes free from outOffset.
        System.arraycopy(digest, 0, outBuffer, outOffset, digest.length);

        // Reset after doFinal()
        reset();
    }
    
    public void init(byte[] hashVec, byte[] sBox)
    {
        // Reset before init
        reset();
        
        // A hashVec needs at least 32 bytes, and only the first 32 are read; null keeps the zero
        // state from reset. The S-box is set after reset, which leaves it in place.
        if (hashVec != null) {
            if (hashVec.length < BLOCK_SIZE)
                throw new IllegalArgumentException("invalid initial hash vector length");
            bytesToWords(hashVec, hashState);
        }
        workspace.setSbox(sBox);
    }

    public byte[] digest() {
        // Returns a new 32-byte digest and leaves the object reset for the next message.
        byte[] buffer = new byte[BLOCK_SIZE];
        doFinal(buffer, 0);
        return buffer;
    }

    public final byte[] getStateCopy() {
        // Returns the S-box held by workspace, not the hash state; the copy constructor passes it
        // to setSbox.
        return workspace.getSbox();
    }
    
    public int updateAll(byte[] inBuffer) {
        // Reads inBuffer.length first, so unlike update this needs a non-null array.
        return update(inBuffer, 0, inBuffer.length);
    }

    /**
     * Clears the state, checksum and counters but keeps the S-box, so the same object can hash the
     * next message. After this the start vector given to init is not restored, and stale buffer
     * bytes are overwritten before they are read, because bufferOffset is -1.
     */
    public void reset() {
        for (int i = 0; i < hashState.length; i++) {
            hashState[i] = 0;
        }
        for (int i = 0; i < checksum.length; i++) {
            checksum[i] = 0;
        }
        bufferOffset = -1;
        byteCount = 0;        
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        // The copy is built through the copy constructor rather than Object.clone.
        return new GostHashDigest(this);
    }
    
    /**
     * XORed into u once per block, between the second and third key derivations.
     */
    private static final int[] MASK_CONSTANTS = { 0xFF00FF00, 0xFF00FF00, 0x00FF00FF, 0x00FF00FF, 0x00FFFF00, 0xFF0000FF, 0x000000FF, 0xFF00FFFF };
}
