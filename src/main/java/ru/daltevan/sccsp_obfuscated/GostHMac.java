/*
 * Implements HMAC over a pluggable Digest. The pads are derived from the key with the 0x36 and
 * 0x5C constants, using the block length looked up by digest name. reset rebuilds both pads and
 * primes the digest with inputPad, so update feeds the inner hash directly. doFinal completes the
 * outer hash and primes the digest again. init must supply a key before reset, doFinal or clone
 * can work.
 */
package ru.daltevan.sccsp_obfuscated;

import java.util.Hashtable;

import ru.daltevan.crypto.CipherParameters;
import ru.daltevan.crypto.Mac;
import ru.daltevan.crypto.params.KeyParameter;

public class GostHMac
        implements Mac, Cloneable
{
    /**
     * Maps a digest algorithm name to its HMAC block length in bytes. A digest whose name is
     * missing here is rejected by the constructor.
     */
    private static final Hashtable blockLengths = new Hashtable();
    private byte[] key;
    /**
     * Despite its name, this is the pad (block) length, not the output size; macSize holds the
     * output size.
     */
    private int digestLength = 32;
    private Digest digest;
    private int macSize;
    private byte[] inputPad;
    private byte[] outputPad;
    private boolean initialized;
    static
    {
        blockLengths.put("GOST3411", new Integer(32));
        blockLengths.put("GOSTR3411-2012-256", new Integer(64));
        blockLengths.put("GOSTR3411-2012-512", new Integer(64));
        blockLengths.put("SHA1", new Integer(64));
    }
    /**
     * Leaves every field unset; clone fills them in.
     */
    public GostHMac()
    {
    }
    public GostHMac(Digest digest)
    {
        this.digest = digest;
        macSize = digest.getDigestSize();
        // For example, a digest named GOSTR3411-2012-512 gets 64-byte pads. An unknown name throws
        // IllegalArgumentException.
        Integer b = (Integer)blockLengths.get(digest.getAlgorithmName());
        if (b == null)
            throw new IllegalArgumentException("unknown digest passed in HMac");
        digestLength = b;
        this.inputPad = new byte[digestLength];
        this.outputPad = new byte[digestLength];
    }
    /**
     * Adds the whole array to the running hash and returns its length.
     */
    public int updateDigest(byte[] in)
    {
        digest.update(in, 0, in.length);
        return in.length;
    }
    /**
     * Copies the pads and key into new arrays and clones the digest, so the copy continues from
     * the same partial state independently of this instance.
     */
    @Override
    public final Object clone()
            throws CloneNotSupportedException
    {
        if (!initialized)
            throw new IllegalArgumentException("engine not inited yet");
        GostHMac mac = new GostHMac();
        mac.digest =  (Digest) digest.clone();
        mac.macSize = macSize;
        mac.digestLength = digestLength;
        mac.inputPad = new byte[inputPad.length];
        mac.outputPad = new byte[outputPad.length];
        mac.key = new byte[key.length];
        System.arraycopy(inputPad, 0, mac.inputPad, 0, inputPad.length);
        System.arraycopy(outputPad, 0, mac.outputPad, 0, outputPad.length);
        System.arraycopy(key, 0, mac.key, 0, key.length);
        mac.initialized = true;
        return mac;
    }
    /**
     * Finishes the inner hash, then hashes outputPad followed by that result. Afterwards inputPad is
     * fed back in so the instance is ready for the next message.
     */
    @Override
    public int doFinal(byte[] out, int outOff)
    {
        // The inner result occupies macSize bytes, which is the digest's output size.
        byte[] tmp = new byte[macSize];
        digest.doFinal(tmp, 0);
        digest.reset();
        digest.update(outputPad, 0, outputPad.length);
        digest.update(tmp, 0, macSize);
        int len = digest.doFinal(out, outOff);
        digest.reset();
        digest.update(inputPad, 0, inputPad.length);
        return len;
    }
    @Override
    public String getAlgorithmName()
    {
        return digest.getAlgorithmName() + "/HMAC";
    }
    @Override
    public int getMacSize()
    {
        return macSize;
    }
    /**
     * Only a KeyParameter is accepted. A null key inside it keeps the previously stored key, and
     * reset then fails if none was ever set.
     */
    @Override
    public void init(CipherParameters params)
    {
        if (params == null)
            throw new IllegalArgumentException("parameters is null");
        if (!(params instanceof KeyParameter))
            throw new IllegalArgumentException("could not extract key from parameters");
        byte[] key = ((KeyParameter) params).getKey();
        if (key != null)
        {
            // Copying the key keeps later changes to the caller's array from affecting the pads.
            this.key = new byte[key.length];
            System.arraycopy(key, 0, this.key, 0, key.length);
        }
        this.reset();
        initialized = true;

    }
    /**
     * Rebuilds the pads from the stored key and discards any message input fed so far.
     */
    @Override
    public void reset()
    {
        if (key == null)
            throw new IllegalStateException("no key parameter");
        digest.reset();
        // A key longer than the pad length is hashed first, and the pad bytes after the digest
        // output are zeroed. For example, an 80-byte key with a 64-byte pad and a 32-byte digest
        // gives 32 hash bytes followed by 32 zeros. A shorter key is copied and zero-filled.
        if (key.length > digestLength)
        {
            digest.update(key, 0, key.length);
            digest.doFinal(inputPad, 0);
            for (int i = macSize; i < inputPad.length; i++)
            {
                inputPad[i] = 0;
            }
        }
        else
        {
            System.arraycopy(key, 0, inputPad, 0, key.length);
            for (int i = key.length; i < inputPad.length; i++)
            {
                inputPad[i] = 0;
            }
        }
        // outputPad is reallocated at the current pad length, and both pads start from the same
        // key block before each gets its own XOR constant.
        outputPad = new byte[inputPad.length];
        System.arraycopy(inputPad, 0, outputPad, 0, inputPad.length);
        for (int i = 0; i < inputPad.length; i++)
        {
            inputPad[i] ^= (byte)0x36;
        }
        for (int i = 0; i < outputPad.length; i++)
        {
            outputPad[i] ^= (byte)0x5C;
        }
        // Primes the inner hash so that the next update or doFinal continues the same message.
        digest.update(inputPad, 0, inputPad.length);
    }
    @Override
    public int update(byte in)
    {
        digest.update(in);
        return 1;
    }
    @Override
    public int update(byte[] in, int inOff, int len)
    {
        digest.update(in, inOff, len);
        return len;
    }
}
