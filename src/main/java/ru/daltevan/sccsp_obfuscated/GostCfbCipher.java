/*
 * Computes a CMAC-style tag over a stream with an 8- or 16-byte block cipher. processBytes chains
 * every full block through the register and always holds back the last block in buffer.
 * processBlock then derives a subkey, pads the held block if it is short, mixes in the subkey and
 * writes the truncated tag. init must run before any processing. An optional KeyDeriver, which
 * must be set before init to take effect there, rekeys the cipher every meshingInterval bytes.
 * reset restarts from the key copy kept in workingKey.
 */
package ru.daltevan.sccsp_obfuscated;

import java.util.Arrays;

import ru.daltevan.crypto.SymmetricKey;
import ru.daltevan.crypto.internal.KuznyechikKey;
import ru.daltevan.crypto.internal.MagmaKey;

public class GostCfbCipher
{
    /**
     * The held-back input block and its fill count. bufOff can equal blockSize, so a full block
     * stays pending until more input arrives or processBlock consumes it.
     */
    private byte[] buffer;
    private int bufOff;
    /**
     * CBC chaining value. It starts at zero in init and receives each processed block's
     * ciphertext.
     */
    private byte[] register;
    /**
     * Rekeying interval in bytes, and the number of bytes processed since the last rekey.
     */
    private int meshingInterval;
    private int meshingCounter;
    private KeyDeriver keyMeshing;
    private SymmetricKey workingKey;
    private BlockCipherEngine cipher;
    private int blockSize;
    private int byteCount;
    private SymmetricKey meshedKey;
    /**
     * s is the tag length in bits and is truncated to whole bytes. For example, s=64 on an 8-byte
     * cipher gives 8-byte tags, s=32 gives 4, and s=12 gives 1.
     */
    public GostCfbCipher(BlockCipherEngine cipher, int s)
    {
        this.cipher = cipher;
        this.blockSize = cipher.getBlockSize();
        if (blockSize != 8 && blockSize != 16)
            throw new IllegalArgumentException("unsupported block size : " + blockSize);
        if (s == 0 || s/8 > blockSize)
            throw new IllegalArgumentException("invalid parameter s: " + s);
        byteCount = s/8;
    }
    // pads with a single 0x80 byte followed by zeros up to the block boundary
    private static void pad(byte[] data, int off, final int blockLen)
    {
        // Fills from off to the next block boundary; callers pass off below blockLen. For off=5
        // and blockLen=8, cnt=3, so bytes 5..7 become 80 00 00.
        final int cnt = blockLen - off % blockLen;
        data[off] = (byte)0x80;
        for (int i = 1; i < cnt; i++)
            data[off + i] = 0;
    }
    /**
     * Works byte by byte, so out may be the same array as a or b, as processBlock and processBytes
     * use it.
     */
    private static void xor(byte[] a, int aOff, byte[] b, int bOff, byte[] out, int outOff, int len)
    {
        for (int i = 0; i < len; i++)
            out[outOff + i] = (byte)(a[aOff + i] ^ b[bOff + i]);
    }
    private static boolean isMsbSet(byte[] bytes)
    {
        return (bytes[0] & 128) != 0;
    }
    /**
     * Shifts the whole array left by one bit, carrying each byte's top bit into the previous byte.
     * For example, {0x01, 0x80} becomes {0x03, 0x00}. The top bit of byte 0 is lost, so callers
     * test it first with isMsbSet.
     */
    private static void shiftLeft(byte[] bytes, final int len)
    {
        int u;
        for (u = 0; u < len; u++)
        {
            bytes[u] = (byte)((bytes[u] << 1) & 0xfe);
            if (u < len - 1)
            {
                final int carry = (bytes[u + 1] & 0x80) >> 7;
                bytes[u] |= carry;
            }
        }
    }
    /**
     * Always refuses cloning, so each instance keeps its own key objects and buffers.
     */
    @Override
    public GostCfbCipher clone() throws CloneNotSupportedException
    {
        throw new CloneNotSupportedException();
    }
    /**
     * Allocates fresh zeroed buffer and register arrays and stores two separate key objects built
     * from the input key bytes. Any key type other than MagmaKey or KuznyechikKey is rejected.
     */
    public void init(SymmetricKey key)
    {
        buffer = new byte[blockSize];
        register = new byte[blockSize];
        bufOff = 0;
        meshingCounter = 0;
        if (key instanceof MagmaKey)
        {
            meshedKey = new MagmaKey(key.getKey());
            workingKey = new MagmaKey(key.getKey());
        }
        else if (key instanceof KuznyechikKey)
        {
            meshedKey = new KuznyechikKey(key.getKey());
            workingKey = new KuznyechikKey(key.getKey());
        }
        else
        {
            throw new IllegalArgumentException("unknown key class: " + key.getClass().getName());
        }
        // With meshing configured, the cipher starts under the key the deriver generates, not the
        // key passed in.
        if (keyMeshing != null)
        {
            keyMeshing.setKey(key);
            key = keyMeshing.generateKey();
        }

        SymmetricKey symmetricKey = key;
        cipher.init(symmetricKey, true);
    }
    /**
     * The interval is given in bits and stored in bytes; 8192 bits gives 1024 bytes.
     */
    public void setKeyMeshing(KeyDeriver keyDeriver, int meshingIntervalBits)
    {
        this.keyMeshing = keyDeriver;
        this.meshingInterval = meshingIntervalBits / 8;
    }
    /**
     * Doubles a subkey in GF(2^n): shift left one bit and, if the dropped top bit was 1, XOR the
     * reduction constant into the last byte. Without meshing, the subkey is E(0) doubled once. A
     * short final block is padded and the subkey is doubled again. The pending block, the register
     * and the subkey are XORed and then encrypted. The first byteCount bytes become the tag.
     */
    public void processBlock(byte[] outBuf, int outOff)
    {
        // reduction constant for doubling in GF(2^64) / GF(2^128)
        int modulus;
        switch(blockSize)
        {
            case 8:
                modulus = 0x1b;
                break;
            case 16:
                modulus = 0x87;
                break;
            default:
                throw new IllegalStateException("unsupported cipher block size: " + blockSize);
        }
        byte[] K = new byte[blockSize];
        // Without meshing, K starts as the zero block encrypted in place. For a 16-byte block
        // whose encryption begins with 0x80, the shift clears that bit and the last byte is XORed
        // with 0x87.
        if (keyMeshing == null)
        {
            byte[] C0 = K;
            cipher.transform(C0, 0, C0, 0);
            final boolean msbSet = isMsbSet(K);
            shiftLeft(K, blockSize);
            if (msbSet)
                K[blockSize - 1] ^= modulus;
        }
        else
        {
            // With meshing, the subkey bytes come from the deriver instead of E(0), and a rekey
            // happens first if the interval has been reached.
            if (meshingCounter == meshingInterval)
            {
                meshingCounter = 0;
                meshedKey = keyMeshing.generateKey();
                SymmetricKey keyParameter = meshedKey;
                cipher.init(keyParameter, true);
            }
            keyMeshing.extractBytes(K);
        }
        // A full pending block is used with the subkey as it is; only bufOff < blockSize triggers
        // padding and the second doubling.
        if (bufOff < blockSize)
        {
            pad(buffer, bufOff, blockSize);
            final boolean msbSet = isMsbSet(K);
            shiftLeft(K, blockSize);
            if (msbSet)
                K[blockSize - 1] ^= modulus;
        }
        xor(buffer, 0, register, 0, register, 0, blockSize);
        xor(register, 0, K, 0, register, 0, blockSize);
        cipher.transform(register, 0, register, 0);
        System.arraycopy(register, 0, outBuf, outOff, byteCount);
        // Clears the subkey after use. The register keeps the final state, so reset or init is
        // needed before a new message.
        Arrays.fill(K, (byte)0);
    }
    public int getBlockBytes()
    {
        return byteCount;
    }
    /**
     * Every full block except the last is chained as soon as it is known not to be final. The loop
     * condition len > blockSize keeps at least one block, full or partial, in buffer. For example,
     * 20 bytes on an 8-byte cipher, starting with an empty buffer, processes bytes 0..15 and
     * buffers 16..19. Exactly 16 bytes would process only 0..7 and buffer 8..15.
     */
    public void processBytes(byte[] inBuf, int inOff, int len)
    {
        if(inBuf == null)
            throw new NullPointerException();
        // First tops up a partly filled buffer. The buffer is flushed only when further input
        // proves it is not the final block.
        if (bufOff != 0)
        {
            int rem = Math.min(len, blockSize - bufOff);
            System.arraycopy(inBuf, inOff, buffer, bufOff, rem);
            bufOff += rem;
            inOff += rem;
            len -= rem;
            if (len != 0)
            {
                // Rekeying is checked before each block is encrypted, so a block is never split
                // across keys.
                if (keyMeshing != null && meshingCounter == meshingInterval)
                {
                    meshingCounter = 0;
                    meshedKey = keyMeshing.generateKey();
                    SymmetricKey keyParameter = meshedKey;
                    cipher.init(keyParameter, true);
                }
                xor(buffer, 0, register, 0, register, 0, blockSize);
                cipher.transform(register, 0, register, 0);
                bufOff = 0;
                if (meshingInterval != 0)
                    meshingCounter += blockSize;
            }
        }
        // Input blocks are XORed straight from inBuf into the register without being copied into
        // buffer.
        while (len > blockSize)
        {
            if (keyMeshing != null && meshingCounter == meshingInterval)
            {
                meshingCounter = 0;
                meshedKey = keyMeshing.generateKey();
                SymmetricKey keyParameter = meshedKey;
                cipher.init(keyParameter, true);
            }
            xor(inBuf, inOff, register, 0, register, 0, blockSize);
            cipher.transform(register, 0, register, 0);
            inOff += blockSize;
            len -= blockSize;
            if (meshingInterval != 0)
                meshingCounter += blockSize;
        }
        // The remainder, 1 to blockSize bytes, becomes the pending block. This runs only when the
        // buffer was empty or was just flushed, so it starts at offset 0.
        if (len > 0)
        {
            System.arraycopy(inBuf, inOff, buffer, 0, len);
            bufOff = len;
        }
    }
    /**
     * Re-running init with the stored key copy also clears the buffer, register and meshing
     * counter. With a deriver set, init sets it up again from that key.
     */
    public void reset()
    {
        cipher.reset();
        init(workingKey);
    }
    /**
     * Zeroes the pending input and destroys both stored key copies when the object is collected.
     */
    @Override
    protected void finalize() throws Throwable
    {
        if (buffer != null)
            Arrays.fill(buffer, (byte)0);
        if (meshedKey != null)
        {
            if (meshedKey instanceof MagmaKey)
            {
                MagmaKey key = (MagmaKey)meshedKey;
                key.destroy();
            }
            else if (meshedKey instanceof KuznyechikKey)
            {
                KuznyechikKey key = (KuznyechikKey)meshedKey;
                key.destroy();
            }
        }
        if (workingKey != null)
        {
            if (workingKey instanceof MagmaKey)
            {
                MagmaKey key = (MagmaKey)workingKey;
                key.destroy();
            }
            else if (workingKey instanceof KuznyechikKey)
            {
                KuznyechikKey key = (KuznyechikKey)workingKey;
                key.destroy();
            }
        }
        super.finalize();
    }
}
