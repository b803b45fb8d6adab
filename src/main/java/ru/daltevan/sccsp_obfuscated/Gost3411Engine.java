/*
 * Computes the GOST R 34.11-2012 digest incrementally. update gathers bytes into a 64-byte buffer
 * and runs the compression g on each full block, then advances the bit counter n and adds the
 * block into the checksum sigma. digest pads the last partial block and compresses it, then
 * finishes with two compressions under a zero counter, over n and then over sigma. The static
 * tables PI, A and C are shared by g and lps. h, n, sigma, buf and bufOff are per-instance state,
 * so an instance hashes one message at a time and starts over after digest.
 */
package ru.daltevan.sccsp_obfuscated;

import java.util.Arrays;

import org.bouncycastle.util.encoders.Hex;

/**
 * GOST R 34.11-2012 ("Streebog") hash core after RFC 6986, 256- or 512-bit output. Vectors are
 * held little-endian: byte 0 is the least significant byte of the RFC's numbers, which is also the
 * order of the message bytes and of the digest bytes.
 */
public class Gost3411Engine
{
    /**
     * Byte substitution table that lps reads as PI[b & 0xff]; Kuznyechik reuses the same array.
     */
    static final byte[] PI = {
        (byte)252, (byte)238, (byte)221, 17, (byte)207, 110, 49, 22, (byte)251, (byte)196, (byte)250, (byte)218, 35, (byte)197, 4, 77,
        (byte)233, 119, (byte)240, (byte)219, (byte)147, 46, (byte)153, (byte)186, 23, 54, (byte)241, (byte)187, 20, (byte)205, 95, (byte)193,
        (byte)249, 24, 101, 90, (byte)226, 92, (byte)239, 33, (byte)129, 28, 60, 66, (byte)139, 1, (byte)142, 79,
        5, (byte)132, 2, (byte)174, (byte)227, 106, (byte)143, (byte)160, 6, 11, (byte)237, (byte)152, 127, (byte)212, (byte)211, 31,
        (byte)235, 52, 44, 81, (byte)234, (byte)200, 72, (byte)171, (byte)242, 42, 104, (byte)162, (byte)253, 58, (byte)206, (byte)204,
        (byte)181, 112, 14, 86, 8, 12, 118, 18, (byte)191, 114, 19, 71, (byte)156, (byte)183, 93, (byte)135,
        21, (byte)161, (byte)150, 41, 16, 123, (byte)154, (byte)199, (byte)243, (byte)145, 120, 111, (byte)157, (byte)158, (byte)178, (byte)177,
        50, 117, 25, 61, (byte)255, 53, (byte)138, 126, 109, 84, (byte)198, (byte)128, (byte)195, (byte)189, 13, 87,
        (byte)223, (byte)245, 36, (byte)169, 62, (byte)168, 67, (byte)201, (byte)215, 121, (byte)214, (byte)246, 124, 34, (byte)185, 3,
        (byte)224, 15, (byte)236, (byte)222, 122, (byte)148, (byte)176, (byte)188, (byte)220, (byte)232, 40, 80, 78, 51, 10, 74,
        (byte)167, (byte)151, 96, 115, 30, 0, 98, 68, 26, (byte)184, 56, (byte)130, 100, (byte)159, 38, 65,
        (byte)173, 69, 70, (byte)146, 39, 94, 85, 47, (byte)140, (byte)163, (byte)165, 125, 105, (byte)213, (byte)149, 59,
        7, 88, (byte)179, 64, (byte)134, (byte)172, 29, (byte)247, 48, 55, 107, (byte)228, (byte)136, (byte)217, (byte)231, (byte)137,
        (byte)225, 27, (byte)131, 73, 76, 63, (byte)248, (byte)254, (byte)141, 83, (byte)170, (byte)144, (byte)202, (byte)216, (byte)133, 97,
        32, 113, 103, (byte)164, 45, 43, 9, 91, (byte)203, (byte)155, 37, (byte)208, (byte)190, (byte)229, 108, 82,
        89, (byte)166, 116, (byte)210, (byte)230, (byte)244, (byte)180, (byte)192, (byte)209, 102, (byte)175, (byte)194, 57, 75, 99, (byte)182
    };

    /**
     * Rows of the linear map L, one 64-bit word per input bit, read by lps with A[0] matching the
     * most significant bit.
     */
    private static final long[] A = {
        0x8e20faa72ba0b470L, 0x47107ddd9b505a38L, 0xad08b0e0c3282d1cL, 0xd8045870ef14980eL,
        0x6c022c38f90a4c07L, 0x3601161cf205268dL, 0x1b8e0b0e798c13c8L, 0x83478b07b2468764L,
        0xa011d380818e8f40L, 0x5086e740ce47c920L, 0x2843fd2067adea10L, 0x14aff010bdd87508L,
        0x0ad97808d06cb404L, 0x05e23c0468365a02L, 0x8c711e02341b2d01L, 0x46b60f011a83988eL,
        0x90dab52a387ae76fL, 0x486dd4151c3dfdb9L, 0x24b86a840e90f0d2L, 0x125c354207487869L,
        0x092e94218d243cbaL, 0x8a174a9ec8121e5dL, 0x4585254f64090fa0L, 0xaccc9ca9328a8950L,
        0x9d4df05d5f661451L, 0xc0a878a0a1330aa6L, 0x60543c50de970553L, 0x302a1e286fc58ca7L,
        0x18150f14b9ec46ddL, 0x0c84890ad27623e0L, 0x0642ca05693b9f70L, 0x0321658cba93c138L,
        0x86275df09ce8aaa8L, 0x439da0784e745554L, 0xafc0503c273aa42aL, 0xd960281e9d1d5215L,
        0xe230140fc0802984L, 0x71180a8960409a42L, 0xb60c05ca30204d21L, 0x5b068c651810a89eL,
        0x456c34887a3805b9L, 0xac361a443d1c8cd2L, 0x561b0d22900e4669L, 0x2b838811480723baL,
        0x9bcf4486248d9f5dL, 0xc3e9224312c8c1a0L, 0xeffa11af0964ee50L, 0xf97d86d98a327728L,
        0xe4fa2054a80b329cL, 0x727d102a548b194eL, 0x39b008152acb8227L, 0x9258048415eb419dL,
        0x492c024284fbaec0L, 0xaa16012142f35760L, 0x550b8e9e21f7a530L, 0xa48b474f9ef5dc18L,
        0x70a6a56e2440598eL, 0x3853dc371220a247L, 0x1ca76e95091051adL, 0x0edd37c48a08a6d8L,
        0x07e095624504536cL, 0x8d70c431ac02a736L, 0xc83862965601dd1bL, 0x641c314b2b8ee083L
    };

    /** Iteration constants C_1..C_12 as the RFC prints them (most significant byte first). */
    private static final String[] C_HEX = {
        "b1085bda1ecadae9ebcb2f81c0657c1f2f6a76432e45d016714eb88d7585c4fc4b7ce09192676901a2422a08a460d31505767436cc744d23dd806559f2a64507",
        "6fa3b58aa99d2f1a4fe39d460f70b5d7f3feea720a232b9861d55e0f16b501319ab5176b12d699585cb561c2db0aa7ca55dda21bd7cbcd56e679047021b19bb7",
        "f574dcac2bce2fc70a39fc286a3d843506f15e5f529c1f8bf2ea7514b1297b7bd3e20fe490359eb1c1c93a376062db09c2b6f443867adb31991e96f50aba0ab2",
        "ef1fdfb3e81566d2f948e1a05d71e4dd488e857e335c3c7d9d721cad685e353fa9d72c82ed03d675d8b71333935203be3453eaa193e837f1220cbebc84e3d12e",
        "4bea6bacad4747999a3f410c6ca923637f151c1f1686104a359e35d7800fffbdbfcd1747253af5a3dfff00b723271a167a56a27ea9ea63f5601758fd7c6cfe57",
        "ae4faeae1d3ad3d96fa4c33b7a3039c02d66c4f95142a46c187f9ab49af08ec6cffaa6b71c9ab7b40af21f66c2bec6b6bf71c57236904f35fa68407a46647d6e",
        "f4c70e16eeaac5ec51ac86febf240954399ec6c7e6bf87c9d3473e33197a93c90992abc52d822c3706476983284a05043517454ca23c4af38886564d3a14d493",
        "9b1f5b424d93c9a703e7aa020c6e41414eb7f8719c36de1e89b4443b4ddbc49af4892bcb929b069069d18d2bd1a5c42f36acc2355951a8d9a47f0dd4bf02e71e",
        "378f5a541631229b944c9ad8ec165fde3a7d3a1b258942243cd955b7e00d0984800a440bdbb2ceb17b2b8a9aa6079c540e38dc92cb1f2a607261445183235adb",
        "abbedea680056f52382ae548b2e4f3f38941e71cff8a78db1fffe18a1b3361039fe76702af69334b7a1e6c303b7652f43698fad1153bb6c374b4c7fb98459ced",
        "7bcd9ed0efc889fb3002c6cd635afe94d8fa6bbbebab076120018021148466798a1d71efea48b9caefbacd1d7d476e98dea2594ac06fd85d6bcaa4cd81f32d1b",
        "378ee767f11631bad21380b00449b17acda43c32bcdf1d77f82012d430219f9b5d80ef9d1891cc86e71da4aa88e12852faf417d5d9b21b9948bc924af11bd720"
    };

    /**
     * Iteration constants in the engine's little-endian byte order, filled once by the static
     * block below.
     */
    private static final byte[][] C = new byte[12][];

    static
    {
        for (int i = 0; i < 12; i++)
        {
            // Each hex string decodes to 64 bytes, most significant first, so the copy is
            // reversed: C[i][0] is the last decoded byte and C[i][63] the first.
            byte[] c = Hex.decode(C_HEX[i]);
            C[i] = new byte[64];
            for (int j = 0; j < 64; j++)
                C[i][j] = c[63 - j];
        }
    }

    private final int size;
    /**
     * Chaining value; after digest's final compressions its top bytes are the result.
     */
    private final byte[] h = new byte[64];
    /**
     * Count of processed message bits, held as a 512-bit little-endian number.
     */
    private final byte[] n = new byte[64];
    /**
     * Sum modulo 2^512 of every message block, including the padded last one.
     */
    private final byte[] sigma = new byte[64];
    private final byte[] buf = new byte[64];
    /**
     * Bytes waiting in buf; between calls it is always 0 to 63, because a full buffer is
     * compressed at once.
     */
    private int bufOff;

    /**
     * @param bits 256 or 512
     */
    public Gost3411Engine(int bits)
    {
        if (bits != 256 && bits != 512)
            throw new IllegalArgumentException("invalid digest size: " + bits);
        // size is the digest length in bytes, 32 or 64.
        this.size = bits / 8;
        init();
    }

    /**
     * Copies every state array, so the copy and the original can go on hashing independently from
     * the same prefix.
     */
    public Gost3411Engine(Gost3411Engine t)
    {
        this.size = t.size;
        System.arraycopy(t.h, 0, h, 0, 64);
        System.arraycopy(t.n, 0, n, 0, 64);
        System.arraycopy(t.sigma, 0, sigma, 0, 64);
        System.arraycopy(t.buf, 0, buf, 0, 64);
        this.bufOff = t.bufOff;
    }

    /** Digest size in bytes. */
    public int getSize()
    {
        return size;
    }

    public void init()
    {
        // The starting chain value depends on the output size: every byte is 1 for the 256-bit
        // variant, and all are zero for 512.
        Arrays.fill(h, size == 32 ? (byte)1 : (byte)0);
        Arrays.fill(n, (byte)0);
        Arrays.fill(sigma, (byte)0);
        Arrays.fill(buf, (byte)0);
        bufOff = 0;
    }

    /** There is only the portable code path, so the flag changes nothing. */
    public void init(boolean useSSE)
    {
        init();
    }

    public void reset()
    {
        init();
    }

    /**
     * Re-initialising overwrites the previous chain value, counter, sum and buffered bytes.
     */
    public void destroy()
    {
        init();
    }

    public void update(byte[] in)
    {
        update(in, 0, in.length);
    }

    public void update(byte[] in, int inOff, int len)
    {
        while (len > 0)
        {
            // Takes only what fits in the buffer. For example, with bufOff 60 and len 10, four
            // bytes complete a block that is compressed, and the other six start the next block. A
            // len of zero or less does nothing.
            int chunk = Math.min(64 - bufOff, len);
            System.arraycopy(in, inOff, buf, bufOff, chunk);
            bufOff += chunk;
            inOff += chunk;
            len -= chunk;
            if (bufOff == 64)
            {
                // g must see the counter from before this block, so the order g, addBits, add
                // matters. A message whose length is a multiple of 64 therefore leaves buf empty,
                // and digest pads a fresh block.
                g(n, buf);
                addBits(n, 512);
                add(sigma, buf);
                bufOff = 0;
            }
        }
    }

    /** Finishes the hash, returns the digest and starts over. */
    public byte[] digest()
    {
        byte[] m = new byte[64];
        // Padding is the buffered bytes, then a single 1 byte, then zeros; bufOff is at most 63,
        // so the marker always fits. An empty message gives a block with byte 0 equal to 1 and all
        // other bytes zero.
        System.arraycopy(buf, 0, m, 0, bufOff);
        m[bufOff] = 1;
        g(n, m);
        // Only the real bits of the last block are counted, so 10 buffered bytes add 80 to n.
        addBits(n, bufOff * 8);
        add(sigma, m);
        byte[] zero = new byte[64];
        // The final compressions use a zero counter in place of n, absorbing first the total bit
        // length and then the checksum.
        g(zero, n);
        g(zero, sigma);
        byte[] out = new byte[size];
        // Takes the top size bytes of h (bytes 32 to 63 for a 256-bit digest), which in this byte
        // order are the most significant half.
        System.arraycopy(h, 64 - size, out, 0, size);
        init();
        return out;
    }

    /** h = E(LPS(h ^ N), m) ^ h ^ m */
    private void g(byte[] nn, byte[] m)
    {
        // The key starts as LPS(h ^ N). Each of the twelve rounds XORs the current key into s and
        // applies LPS, then derives the next key as LPS(k ^ C[i]). After the loop, s ^ k is E(K,
        // m) with the thirteenth key applied.
        byte[] k = new byte[64];
        for (int i = 0; i < 64; i++)
            k[i] = (byte)(h[i] ^ nn[i]);
        lps(k);
        byte[] s = m.clone();
        for (int i = 0; i < 12; i++)
        {
            for (int j = 0; j < 64; j++)
                s[j] ^= k[j];
            lps(s);
            for (int j = 0; j < 64; j++)
                k[j] ^= C[i][j];
            lps(k);
        }
        for (int i = 0; i < 64; i++)
            h[i] ^= (byte)(s[i] ^ k[i] ^ m[i]);
    }

    private static void lps(byte[] a)
    {
        // For example, i = 1 reads a[8] and i = 8 reads a[1], so byte i comes from row i & 7,
        // column i >> 3 of the input seen as an 8x8 grid.
        byte[] t = new byte[64];
        // S then P: byte i of the result is byte tau(i) of the input, tau being the 8x8 transpose
        for (int i = 0; i < 64; i++)
            t[i] = PI[a[(i & 7) * 8 + (i >> 3)] & 0xff];
        // L: each 64-bit word b becomes the sum of the A rows for its set bits, A[0] for bit 63
        for (int w = 0; w < 8; w++)
        {
            long b = 0;
            // Bytes are assembled little-endian, so t[w*8+7] becomes the top byte of b; the result
            // is written back in the same order below.
            for (int j = 7; j >= 0; j--)
                b = (b << 8) | (t[w * 8 + j] & 0xff);
            long r = 0;
            for (int i = 0; i < 64; i++)
                if (((b >>> (63 - i)) & 1) != 0)
                    r ^= A[i];
            for (int j = 0; j < 8; j++)
                a[w * 8 + j] = (byte)(r >>> (8 * j));
        }
    }

    private static void add(byte[] a, byte[] b)
    {
        // Adds b into a as 512-bit little-endian numbers; the carry out of byte 63 is dropped, so
        // the sum wraps modulo 2^512.
        int carry = 0;
        for (int i = 0; i < 64; i++)
        {
            carry += (a[i] & 0xff) + (b[i] & 0xff);
            a[i] = (byte)carry;
            carry >>= 8;
        }
    }

    private static void addBits(byte[] a, int bits)
    {
        // The loop stops as soon as no carry remains. Example: adding 512 to zero leaves byte 0 at
        // 0 and carries 2 into byte 1, giving 0x200.
        int carry = bits;
        for (int i = 0; i < 64 && carry != 0; i++)
        {
            carry += a[i] & 0xff;
            a[i] = (byte)carry;
            carry >>= 8;
        }
    }
}
