/*
 * Holds a master key (mkey), a key-encryption key (kek) and a rand key, and stores them as four
 * files under a path. The files are the mkey header with the attached XOR shares, the detached
 * mask shares, the kek wrapped under mkey, and the rand key wrapped under kek. generate sets up
 * keys in memory, and write splits mkey into fresh shares and saves every file. read loads the
 * files in a fixed order, and unpack rebuilds mkey by XORing all shares and unwraps kek and the
 * rand key; a Gost28147SecureRandom is then seeded and the rand file rewritten. The OpaqueWrapper,
 * chosen by name or by the header's magic byte, does all ciphering, and the kek then encrypts
 * opaque data and private keys for callers.
 */
package ru.daltevan.crypto.pse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Objects;

import ru.daltevan.crypto.SymmetricKey;
import ru.daltevan.crypto.rand.EntropyGenerator;
import ru.daltevan.crypto.rand.EntropyGeneratorFactory;
import ru.daltevan.crypto.rand.Gost28147SecureRandom;
import ru.daltevan.io.FileFactory;
import ru.daltevan.io.FileInputStreamFactory;
import ru.daltevan.io.FileOutputStreamFactory;
import ru.daltevan.io.TokenFileOutputStream;
import ru.daltevan.sccsp_obfuscated.CryptoTokenException;
import ru.daltevan.sccsp_obfuscated.GostDigest;
import ru.daltevan.util.Util;
import org.bouncycastle.util.encoders.Hex;

/**
 * Master key structure
 *
 */
public class PSE {
    /**
     * Required by generate, write and writeRand; read replaces it with a Gost28147SecureRandom
     * seeded from the rand key or from fresh entropy.
     */
    private SecureRandom secureRandom;
    private SymmetricKey mkey;
    private SymmetricKey kek;
    private SymmetricKey randKey;

    /**
     * Stored header: byte 0 is the magic that selects the wrapper, byte 1 the total mask count,
     * and generate puts the mkey MAC from offset 2.
     */
    byte[] mkeyHeader;
    /**
     * Holds masksAttached blocks of getBlockSize bytes, while maskBuffer holds masksDetached such
     * blocks; the XOR of every block in both equals mkey.
     */
    byte[] mkeyBuffer;
    byte[] maskBuffer;
    /**
     * Opaque forms of kek (under mkey) and of the rand key (under kek), each
     * getOpaqueLength(getBlockSize()) bytes when allocated in this class.
     */
    byte[] kekBuffer;
    byte[] randBuffer;

    protected boolean inited;
    protected boolean interactive;
    protected byte[] id;

    private OpaqueWrapper wrapper;

    /**
     * Kept by the setters and readMkey so that masksAttached + masksDetached == masksTotal.
     */
    private int masksTotal = 8;
    private int masksAttached = 7;
    private int masksDetached = 1;

    protected EntropyGenerator entropyGenerator =
            EntropyGeneratorFactory.getInstance();

    /**
     * When false, readRand and writeRand skip the rand file entirely.
     */
    private boolean useRandIV = true;

    /**
     * generate uses this name only when no wrapper is set yet, and readMkey overwrites it from the
     * header magic.
     */
    private String wrapAlgorithm = System.getProperty(
            "ru.daltevan.crypto.pse.wrapAlgorithm",
            "GOST28147");

    private String path;
    private String mkeyFileName;
    private String maskFileName;
    private String kekFileName;
    private String randFileName;

    private PSE() {
    }

    public PSE(String path) {
        this.path = path;
        this.mkeyFileName = PSEFileName.getMkeyName(path);
        this.maskFileName = PSEFileName.getMaskName(path);
        this.kekFileName = PSEFileName.getKekName(path);
        this.randFileName = PSEFileName.getRandName(path);
    }

    /**
     * Decrypts only the first getBlockSize bytes of ciphertext into a temporary block and builds a
     * key from it; the block is zeroed in finally, including when decryption throws.
     */
    private SymmetricKey unwrapKey(byte[] ciphertext, SymmetricKey key)
            throws PSEException {
        int bLength = this.wrapper.getBlockSize();
        byte[] bytes = new byte[bLength];
        try {
            this.wrapper.decryptInto(ciphertext, 0, bLength, bytes, 0, key);
            return this.wrapper.keyFromBytes(bytes);
        } finally {
            Util.destroy(bytes);
        }
    }

    /**
     * True when prefix appears in value starting at off, e.g. value {1,2,3}, off 1, prefix {2,3}.
     * Null arrays, or fewer than prefix.length bytes left, give false; an empty prefix matches.
     */
    static boolean matchesAt(byte[] value, int off, byte[] prefix) {
        if (value == null || prefix == null) {
            return false;
        }
        if (value.length - off < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (prefix[i] != value[off + i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copy a non-negative BigInteger into a fixed-length unsigned byte array
     * in big-endian order
     *
     * @param value     the value to convert
     * @param length    the desired length of the output array in bytes
     * @param dest      the output array
     * @param off       the index in dest to start the array at
     */
    public static void bigIntegerToBytes(
            BigInteger value,
            int length,
            byte[] dest,
            int off) {
        // toByteArray is minimal two's complement, so a non-negative value with its top bit set
        // gets an extra leading zero byte: with length 32, a full 256-bit value yields 33 bytes
        // and the zero is dropped.
        byte[] bytes = value.toByteArray();
        if (bytes.length > length + 1) {
            throw new IllegalArgumentException("buffer too small");
        }
        if (bytes.length == length + 1) {
            if (bytes[0] != 0) {
                throw new IllegalArgumentException("invalid length");
            }
            System.arraycopy(bytes, 1, dest, off, length);
        } else {
            System.arraycopy(
                    bytes, 0,
                    dest, off + length - bytes.length,
                    bytes.length);
        }
    }

    /**
     * Splits mkey into XOR shares using fresh random bytes from secureRandom. Block 0 of
     * mkeyBuffer becomes the XOR of attached blocks 1..n-1, every detached block and mkey, so
     * XORing all blocks, as unpack does, gives back mkey. With 32-byte blocks, 7 attached and 1
     * detached, mkeyBuffer is 224 bytes and maskBuffer 32. Each call replaces both buffers, so
     * masks saved earlier no longer pair with the new mkeyBuffer.
     */
    protected void generateMasks() {
        Util.destroy(this.mkeyBuffer);
        Util.destroy(this.maskBuffer);
        this.mkeyBuffer = new byte[this.wrapper.getBlockSize() *
                masksAttached];
        this.maskBuffer = new byte[this.wrapper.getBlockSize() *
                masksDetached];
        this.secureRandom.nextBytes(this.mkeyBuffer);
        this.secureRandom.nextBytes(this.maskBuffer);
        // Block 0 gathers the XORs below, so its random content is cleared first.
        for (int i = 0; i < this.wrapper.getBlockSize(); i++) {
            this.mkeyBuffer[i] = 0;
        }
        for (int i = 1; i < masksAttached; i++) {
            Util.xor(this.mkeyBuffer, 0, this.mkeyBuffer,
                    i * this.wrapper.getBlockSize(),
                    this.wrapper.getBlockSize());
        }
        for (int i = 0; i < masksDetached; i++) {
            Util.xor(this.mkeyBuffer, 0, this.maskBuffer,
                    i * this.wrapper.getBlockSize(),
                    this.wrapper.getBlockSize());
        }
        // finally calculate desired Mkey
        byte[] mkeyData = mkey.getKey();
        Util.xor(this.mkeyBuffer, 0,
                mkeyData, 0,
                this.wrapper.getBlockSize());
        Util.destroy(mkeyData);
    }

    /**
     * Compute ID of the PSE
     *
     * @param kek
     */
    protected void computeId(SymmetricKey kek) {
        // The ID is the GOST R 34.11-2012 256-bit digest of the kek bytes, and equals and toString
        // use it.
        byte[] kekBytes = kek.getKey();
        GostDigest hash =
                GostDigest.create("GOSTR3411-2012-256");
        hash.init();
        hash.update(kekBytes);
        this.id = hash.digest();
        Util.destroy(kekBytes);
    }

    void wrapKey(
            SymmetricKey key,
            byte[] buffer,
            int offset,
            SymmetricKey kek) {
        // Encrypts the raw bytes of key under kek into buffer at offset and zeroes the plaintext
        // copy. generate uses it to wrap kek under mkey, and generateRandKey uses it to wrap the
        // rand key under kek.
        byte[] bytes = key.getKey();
        this.wrapper.encryptInto(
                bytes, 0,
                bytes.length,
                buffer, offset,
                kek);
        Util.destroy(bytes);
    }

    void storeRand() throws IOException, PSEException {
        // read calls this after seeding secureRandom, so every successful read puts a new rand key
        // on disk.
        writeRand();
    }

    void setMkey(SymmetricKey mkey) {
        this.mkey = mkey;
    }

    protected void generateRandKey() {
        // Needs kek and randBuffer to be present already; the new key is wrapped into randBuffer
        // at offset 0, replacing whatever readRand loaded.
        if (this.randKey != null) {
            this.randKey.destroy();
        }
        this.randKey = this.wrapper.generateKey();
        wrapKey(this.randKey, this.randBuffer, 0, this.kek);
    }

    void setRandKey(SymmetricKey key) {
        this.randKey = key;
    }

    /**
     * Clean and zeroize internal buffers
     */
    public synchronized void clean() {
        if (this.mkey != null) {
            this.mkey.destroy();
        }
        if (this.kek != null) {
            this.kek.destroy();
        }
        if (this.randKey != null) {
            this.randKey.destroy();
        }
        this.mkey = null;
        this.kek = null;
        this.randKey = null;
        // Header, kek and rand buffers are destroyed but kept, so readMkey, readKek and readRand
        // later reuse those arrays at their lengths; the mkey and mask buffers are nulled and
        // reallocated.
        Util.destroy(this.mkeyHeader);
        Util.destroy(this.mkeyBuffer);
        Util.destroy(this.maskBuffer);
        Util.destroy(this.kekBuffer);
        Util.destroy(this.randBuffer);
        this.maskBuffer = null;
        this.mkeyBuffer = null;
    }

    @Override
    public PSE clone() throws CloneNotSupportedException {
        // The copy gets only a cloned kek, the algorithm name and the same wrapper object; path,
        // file names, buffers, mkey and ID stay null.
        PSE clone = new PSE();
        if (this.kek != null) {
            clone.kek = this.kek.clone();
        }
        clone.wrapAlgorithm = this.wrapAlgorithm;
        clone.wrapper = this.wrapper;
        return clone;
    }

    /**
     * Compute MAC for the mkey. The MAC is calculated over a zero block.
     *
     * @return calculated MAC
     */
    public byte[] computeMkeyMAC() {
        int length = wrapper.getBlockSize();
        byte[] mac = new byte[length];
        return this.wrapper.computeMac(this.mkey, mac, 0, length);
    }

    void writeKek() throws IOException {
        OutputStream outputStream = FileOutputStreamFactory.getInstance(
                FileFactory.getInstance(this.path, this.kekFileName)
        );
        outputStream.write(this.kekBuffer);
        outputStream.close();
    }

    /**
     * Decrypt an opaque data with the KEK
     *
     * @param input       input array with data to decrypt
     * @param inputOffset start of the data in the array
     * @param inputLen    length of the data
     * @param output      output array to place decrypted data into
     * @param outputOffset offset in the output array.
     * @return                      number of bytes decrypted
     * @throws PSEException         in the event of a decryption error
     */
    public int decryptOpaque(
            byte[] input,
            int inputOffset,
            int inputLen,
            byte[] output,
            int outputOffset)
            throws PSEException {
        return this.wrapper.decryptInto(
                input,
                inputOffset, inputLen,
                output, outputOffset,
                this.kek);
    }

    /**
     * Decrypt an opaque data with the KEK
     *
     * @param input     input array with data to decrypt
     * @param offset    start of the data in the array
     * @param length    length of the data
     * @return                      decrypted data
     * @throws PSEException         in the event of a decryption error
     */
    public byte[] decryptOpaque(byte[] input, int offset, int length)
            throws PSEException {
        return this.wrapper.decrypt(input, offset, length, this.kek);
    }

    /**
     * Decrypt the opaque private key
     *
     * @param buffer    buffer with size prepended
     * @param copy      decrypt in place into the buffer
     * @return          decoded private key in BigInteger representation
     * @throws PSEException is thrown in the case of an error.
     */
    public BigInteger decryptPrivateKey(byte[] buffer, boolean copy)
            throws PSEException {
        // Byte 0 holds the encrypted length, and the ciphertext starts at index 1. With copy true,
        // the plaintext overwrites the ciphertext from index 1 and null is returned; otherwise the
        // decrypted bytes are read as an unsigned big-endian value and zeroed.
        int encLength = buffer[0];
        if (copy) {
            this.decryptOpaque(buffer, 1, encLength, buffer, 1);
            return null;
        }
        byte[] decLength = this.decryptOpaque(buffer, 1, encLength);
        BigInteger privKey = new BigInteger(1, decLength);
        Util.destroy(decLength);
        return privKey;
    }

    void writeMkey() throws IOException {
        OutputStream outputStream = FileOutputStreamFactory.getInstance(
                FileFactory.getInstance(this.path, this.mkeyFileName)
        );
        // Writes the header and then the attached shares, the layout readMkey parses; on a token
        // stream the file is marked private first.
        if (outputStream instanceof TokenFileOutputStream) {
            ((TokenFileOutputStream)outputStream).setPrivate(true);
        }
        outputStream.write(this.mkeyHeader);
        outputStream.write(this.mkeyBuffer);
        outputStream.close();
    }

    /**
     * encrypt an opaque data
     *
     * @param input         input array with data to encrypt
     * @param inputOffset   start of the data in the array
     * @param inputLen      length of the data
     * @param output        output array to place crypted data into
     * @param outputOffset  offset in the output array.
     */
    public void encryptOpaque(
            byte[] input, int inputOffset, int inputLen,
            byte[] output, int outputOffset) {
        this.wrapper.encryptInto(
                input,
                inputOffset, inputLen,
                output, outputOffset,
                this.kek);
    }

    /**
     * Encrypt block and store it to the output array
     *
     * @param input         input array with data to encrypt
     * @param inputOffset   start of the data in the array
     * @param output        output array to place encrypted data into
     * @param outputOffset  offset in the output array.
     */
    public void encryptOpaque(
            byte[] input,
            int inputOffset,
            byte[] output, int outputOffset) {
        this.wrapper.encryptInto(
                input,
                inputOffset, this.wrapper.getBlockSize(),
                output, outputOffset,
                this.kek);
    }

    /**
     * Encrypt an opaque block and return encrypted data
     *
     * @param input         input array with data to encrypt
     * @param offset        start of the data in the array
     * @param length        length of the data
     * @return                      encrypted data
     */
    public byte[] encryptOpaque(byte[] input, int offset, int length) {
        return this.wrapper.encrypt(input, offset, length, this.kek);
    }

    /**
     * Encrypts a private key in-place
     *
     * @param buffer    buffer to crypt
     */
    public void encryptPrivateKey(byte[] buffer) {
        // Byte 0 gives the raw key length and the key follows. Afterwards byte 0 holds the opaque
        // length with the ciphertext from index 1, so buffer needs 1 + getOpaqueLength(length)
        // bytes.
        int length = buffer[0];
        byte[] key = new byte[length];
        System.arraycopy(buffer, 1, key, 0, length);
        BigInteger privKey = new BigInteger(1, key);
        Util.destroy(key);
        byte[] encPrivKey = this.encryptPrivateKey(privKey, length);
        Util.destroy(privKey);
        buffer[0] = (byte) encPrivKey.length;
        System.arraycopy(encPrivKey, 0, buffer, 1, encPrivKey.length);
        Util.destroy(encPrivKey);
    }

    /**
     * Encrypt a private key
     *
     * @param privKey   private key to encrypt
     * @return          encrypted key
     */
    public byte[] encryptPrivateKey(BigInteger privKey) {
        // Keys up to 32 bytes are padded to 32 and longer ones to 64: 256 bits give (256+7)/8 =
        // 32, 257 bits give 33 and thus 64, and zero gives 32.
        int length = (((privKey.bitLength() + 7) / 8) > 32
                ? 64
                : 32);
        return encryptPrivateKey(privKey, length);
    }

    /**
     * Encrypt a private key. If the key is shorter than the length
     * parameter it is padded with leading zeros.
     *
     * @param privKey       private key to encrypt
     * @param keyLength     length of the output key
     * @return              encrypted key
     */
    public byte[] encryptPrivateKey(BigInteger privKey, int keyLength) {
        byte[] key = new byte[keyLength];
        bigIntegerToBytes(privKey, keyLength, key, 0);
        // Sized by the wrapper's opaque length, which can differ from keyLength.
        byte[] buffer = new byte[this.wrapper.getOpaqueLength(keyLength)];

        encryptOpaque(key, 0, keyLength, buffer, 0);
        Util.destroy(key);
        return buffer;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof PSE)) {
            return false;
        }
        // Only IDs are compared, so two PSEs that both lack an ID compare equal through
        // Arrays.equals.
        return Arrays.equals(this.getId(), ((PSE) other).getId());
    }

    /**
     * Erase all part of master key system.
     *
     * @throws IOException  if a file could not be erased
     */
    public void erase() throws IOException {
        // Erases in this order; an IOException from one call leaves the later files untouched.
        Util.fileErase(FileFactory.getInstance(this.path, this.mkeyFileName));
        Util.fileErase(FileFactory.getInstance(this.path, this.maskFileName));
        Util.fileErase(FileFactory.getInstance(this.path, this.kekFileName));
        Util.fileErase(FileFactory.getInstance(this.path, this.randFileName));
    }

    public void eraseShared() throws IOException {
        this.erase();
    }

    public boolean exists() {
        // The rand file is not checked, so a path holding only a rand file counts as not existing.
        return (this.mkeyExists() || this.maskExists() || this.kekExists());
    }

    void writeRand() throws IOException, PSEException {
        // Every call that passes this check generates and wraps a new rand key before writing, so
        // the stored rand key changes each time.
        if (!this.isUseRandIV()) {
            return;
        }
        if (this.secureRandom == null) {
            throw new PSEException("SecureRandom not set");
        }
        generateRandKey();
        OutputStream outputStream = FileOutputStreamFactory.getInstance(
                FileFactory.getInstance(this.path, this.randFileName)
        );
        outputStream.write(this.randBuffer);
        outputStream.close();
    }

    @Override
    protected void finalize() throws Throwable {
        this.clean();
        super.finalize();
    }

    /**
     * Generate mkey using seed parameters stored in secureRandom
     *
     * @throws PSEException if secureRandom isn't specified
     */
    public synchronized void generate() throws PSEException {
        // Destroys any previously loaded keys before new ones are set up.
        this.clean();
        if (this.secureRandom == null) {
            throw new PSEException("SecureRandom not set");
        }
        if (this.wrapper == null) {
            this.wrapper = OpaqueWrapper.forName(this.wrapAlgorithm, this);
        }
        this.wrapper.init();
        // After init, mkey, kek and mkeyHeader must be set, since the MAC, ID, masks and wrapped
        // kek below use them. The MAC goes into the header after the magic and mask-count bytes,
        // and nothing reaches disk until write.
        byte[] mkeyMAC = computeMkeyMAC();
        System.arraycopy(mkeyMAC, 0, this.mkeyHeader, 2, mkeyMAC.length);
        computeId(this.kek);
        generateMasks();
        wrapKey(this.kek, this.kekBuffer, 0, this.mkey);
        this.inited = true;
    }

    public EntropyGenerator getEntropyGenerator() {
        return entropyGenerator;
    }

    public byte[] getId() {
        return this.id;
    }

    public SymmetricKey getKEK() {
        return this.kek;
    }

    public byte[] getKekBuffer() {
        return this.kekBuffer;
    }

    public byte[] getMaskBuffer() {
        return this.maskBuffer;
    }

    public String getMaskFileName() {
        return maskFileName;
    }

    public int getMasksAttached() {
        return masksAttached;
    }

    public int getMasksDetached() {
        return masksDetached;
    }

    public int getMasksTotal() {
        return masksTotal;
    }

    public byte[] getMkeyBuffer() {
        return this.mkeyBuffer;
    }

    public byte[] getMkeyHeaderBuffer() {
        return this.mkeyHeader;
    }

    public int getOpaqueLength(int length) {
        return this.wrapper.getOpaqueLength(length);
    }

    public String getPath() {
        return path;
    }
    public byte[] getRandBuffer() {
        return this.randBuffer;
    }
    /**
     * Return computed randomizer
     *
     * @return computed randomizer
     */
    public synchronized byte[] getRandSeed() {
        // Null when no rand key was unwrapped or generated, as after a read with no rand file;
        // otherwise it is kdf2 of the rand key bytes, getBlockSize bytes long.
        if (this.randKey == null) {
            return null;
        }
        byte[] bytes = this.randKey.getKey();
        byte[] seed = Util.kdf2(bytes, null, this.wrapper.getBlockSize());
        Util.destroy(bytes);
        return seed;
    }

    public SecureRandom getSecureRandom() {
        return secureRandom;
    }
    public String getWrapAlgorithm() {
        return wrapAlgorithm;
    }
    public OpaqueWrapper getWrapper() {
        return wrapper;
    }

    public boolean isInited() {
        return this.inited;
    }

    public boolean isInteractive() {
        return interactive;
    }

    public boolean isUseRandIV() {
        return useRandIV;
    }

    public boolean kekExists() {
        return FileFactory.getInstance(
                this.path,
                this.kekFileName
        ).exists();
    }

    /**
     * Unwraps a symmetric key.
     *
     * @param  keyData the key data to be unwrapped.
     * @return SymmetricKey unwrapped key
     * @throws PSEException
     */
    public SymmetricKey keyUnwrap(byte[] keyData) throws PSEException {
        Objects.requireNonNull(keyData, "null argument passed");
        return unwrapKey(keyData, this.kek);
    }

    /**
     * Wraps a symmetric key.
     * @param key symmetric key to be wrapped
     * @return    the byte encoding of the wrapped key.
     */
    public byte[] keyWrap(SymmetricKey key) {
        byte[] bytes = key.getKey();
        byte[] ciphertext = new byte[bytes.length];
        try {
            this.wrapper.encryptInto(
                    bytes, 0,
                    bytes.length,
                    ciphertext, 0,
                    this.kek);
        } finally {
            // The plaintext copy is zeroed even if encryption throws.
            Util.destroy(bytes);
        }
        return ciphertext;
    }

    public boolean maskExists() {
        return FileFactory.getInstance(
                this.path,
                this.maskFileName
        ).exists();
    }

    public boolean mkeyExists() {
        return FileFactory.getInstance(
                this.path,
                this.mkeyFileName
        ).exists();
    }

    public synchronized void read() throws IOException, PSEException {
        // clean keeps the header array, so readMkey reads into it at its existing length.
        this.clean();
        // Order matters: readMkey picks the wrapper and sets masksDetached from the header, and
        // readMask, readKek and readRand need these to size their buffers.
        readMkey();
        readMask();
        readKek();
        readRand();
        byte[] randomizer;
        try {
            unpack();
            randomizer = this.getRandSeed();
        } catch (CryptoTokenException ex) {
            try {
                if (this.isInteractive()) {
                    randomizer = entropyGenerator.getEntropy();
                } else {
                    throw new CryptoTokenException(ex.getMessage());
                }
            } catch (IOException ex2) {
                throw new RuntimeException("IO error", ex2.getCause());
            } catch (UnsatisfiedLinkError er) {
                throw new RuntimeException("could not get entropy", er.getCause());
            }
        }
        // randomizer is null when no rand file was read, since getRandSeed then returns null.
        this.secureRandom = new Gost28147SecureRandom(
                this,
                randomizer
        );
        Util.destroy(randomizer);
        storeRand();
        this.inited = true;
    }

    public void readKek() throws IOException {
        InputStream inputStream = FileInputStreamFactory.getInstance(
                FileFactory.getInstance(this.path, this.kekFileName)
        );

        // A kekBuffer kept by clean is reused at its current length; otherwise one opaque block is
        // allocated.
        if (this.kekBuffer == null) {
            this.kekBuffer = new byte[
                    this.wrapper.getOpaqueLength(this.wrapper.getBlockSize())
                ];
        }
        Util.readFully(inputStream, this.kekBuffer, 0, this.kekBuffer.length);
        inputStream.close();
    }

    public void readMask() throws IOException {
        // With no detached masks there is no mask file to read, and maskBuffer is left as it is.
        if (this.masksDetached == 0) {
            return;
        }
        InputStream inputStream = FileInputStreamFactory.getInstance(
                FileFactory.getInstance(this.path, this.maskFileName)
        );
        this.maskBuffer = new byte[this.wrapper.getBlockSize() * masksDetached];
        Util.readFully(inputStream, this.maskBuffer, 0, this.maskBuffer.length);
        inputStream.close();
    }

    public void readMkey() throws IOException, PSEException {
        InputStream inputStream = FileInputStreamFactory.getInstance(
                FileFactory.getInstance(this.path, this.mkeyFileName)
        );
        try {
            readMkey(inputStream);
        } finally {
            inputStream.close();
        }
    }

    public void readMkey(InputStream mkeyStream) throws IOException, PSEException {
        // On a first read the header length is not yet known, so the two fixed bytes come first,
        // the magic in byte 0 picks the wrapper, and the remaining getHeaderLength() bytes follow.
        if (this.mkeyHeader == null) {
            byte[] magic = new byte[2];
            Util.readFully(mkeyStream, magic, 0, magic.length);
            this.wrapper = OpaqueWrapper.forMagic(magic[0], this);
            this.mkeyHeader = new byte[this.wrapper.getHeaderLength() + 2];
            System.arraycopy(magic, 0, this.mkeyHeader, 0, magic.length);
            Util.readFully(mkeyStream, this.mkeyHeader, 2, this.mkeyHeader.length - 2);
        } else {
            Util.readFully(mkeyStream, this.mkeyHeader, 0, this.mkeyHeader.length);
            this.wrapper = OpaqueWrapper.forMagic(this.mkeyHeader[0], this);
        }
        if (this.wrapper instanceof KuznyechikWrapAlgorithm) {
            this.wrapAlgorithm = "Kuznyechik";
        } else if (this.wrapper instanceof GostWrapAlgorithm) {
            this.wrapAlgorithm = "Gost28147";
        }
        // masksAttached keeps its configured value and detached takes the rest, e.g. a header
        // total of 8 with 7 attached leaves 1 detached.
        this.masksTotal = this.mkeyHeader[1];
        this.masksDetached = this.masksTotal - this.masksAttached;
        // The attached shares follow the header directly in the same stream.
        this.mkeyBuffer = new byte[this.wrapper.getBlockSize() *
                masksAttached];
        Util.readFully(mkeyStream, this.mkeyBuffer, 0, this.mkeyBuffer.length);
    }

    public void readRand () {
        if (!this.isUseRandIV()) {
            return;
        }
        // Any IOException is swallowed, so read goes on without a stored rand key.
        try {
            InputStream inputStream = FileInputStreamFactory.getInstance(
                    FileFactory.getInstance(this.path, this.randFileName)
            );
            if (this.randBuffer == null) {
                this.randBuffer = new byte[
                        this.wrapper.getOpaqueLength(
                                this.wrapper.getBlockSize())];
            }
            Util.readFully(inputStream, this.randBuffer, 0, this.randBuffer.length);
            inputStream.close();
        } catch (IOException e) {
            // means it's the first use and rand key will be generated further
        }
    }

    public void setEntropyGenerator(EntropyGenerator entropyGenerator) {
        this.entropyGenerator = entropyGenerator;
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public void setKEK(SymmetricKey kek) {
        this.kek = kek;
    }

    public void setKekBuffer(byte[] kekBuffer) {
        this.kekBuffer = kekBuffer;
    }

    public void setMaskBuffer(byte[] maskBuffer) {
        this.maskBuffer = maskBuffer;
    }

    public void setMasksAttached(int masksAttached) {
        // Each mask setter recomputes the other count so that attached plus detached stays equal
        // to the total.
        this.masksAttached = masksAttached;
        this.masksDetached = this.masksTotal - this.masksAttached;
    }

    public void setMasksDetached(int masksDetached) {
        this.masksDetached = masksDetached;
        this.masksAttached = this.masksTotal - this.masksDetached;
    }

    public void setMasksTotal(int masksTotal) {
        this.masksTotal = masksTotal;
        // Attached is clamped to the new total: total 4 with 7 attached gives 4 attached and 0
        // detached.
        if (this.masksAttached > this.masksTotal) {
            this.masksAttached = this.masksTotal;
        }
        this.masksDetached = this.masksTotal - this.masksAttached;
    }

    public void setMkeyBuffer(byte[] mkeyBuffer) {
        this.mkeyBuffer = mkeyBuffer;
    }

    public void setMkeyHeaderBuffer(byte[] mkeyHeaderBuffer) {
        this.mkeyHeader = mkeyHeaderBuffer;
    }

    public void setPath(String path) {
        this.path = path;
        this.mkeyFileName = PSEFileName.getMkeyName(path);
        this.maskFileName = PSEFileName.getMaskName(path);
        this.kekFileName = PSEFileName.getKekName(path);
        this.randFileName = PSEFileName.getRandName(path);
    }

    public void setRandBuffer(byte[] randBuffer) {
        this.randBuffer = randBuffer;
    }

    /**
     * Set underlying storage of randomizer parameters.
     *
     * @param inputRandom must be instance of Gost28147SecureRandom
     */
    public void setSecureRandom(SecureRandom inputRandom) {
        // Null and Gost28147SecureRandom are accepted; any other SecureRandom must report an
        // algorithm ending in GOST28147PRNG from provider SC, or IllegalArgumentException is
        // thrown.
        if (inputRandom != null && !(inputRandom instanceof Gost28147SecureRandom)) {
            if (!inputRandom.getAlgorithm().endsWith("GOST28147PRNG") ||
                    !inputRandom.getProvider().getName().equals("SC")) {
                throw new IllegalArgumentException(
                        "SecureRandom must be instance of Gost28147SecureRandom"
                );
            }
        }
        this.secureRandom = inputRandom;
    }

    public void setUseRandIV(boolean useRandIV) {
        this.useRandIV = useRandIV;
    }

    public void setWrapAlgorithm(String wrapAlgorithm) {
        this.wrapAlgorithm = wrapAlgorithm;
        // The wrapper is built at once, so an unknown name throws here.
        this.wrapper = OpaqueWrapper.forName(wrapAlgorithm, this);
    }

    @Override
    public String toString() {
        // Hex of the ID, or null before an ID has been computed.
        if (this.id == null) {
            return null;
        }
        return new String(Hex.encode(this.id));
    }

    /**
     * Unpack mkey and kek from their storages
     * @throws PSEException
     */
    public void unpack() throws PSEException {
        if (this.mkeyBuffer == null) {
            throw new PSEException("main key is null");
        }
        if (this.mkey != null) {
            this.mkey.destroy();
        }
        // XORs every attached and detached block into a zero block, which yields mkey because
        // generateMasks kept that XOR equal to it.
        byte[] keyBytes = new byte[this.wrapper.getBlockSize()];
        for (int i = 0; i < masksAttached; i++) {
            Util.xor(
                    keyBytes, 0,
                    this.mkeyBuffer,
                    i * this.wrapper.getBlockSize(),
                    this.wrapper.getBlockSize());
        }
        for (int i = 0; i < masksDetached; i++) {
            Util.xor(
                    keyBytes, 0,
                    this.maskBuffer,
                    i * this.wrapper.getBlockSize(),
                    this.wrapper.getBlockSize());
        }
        this.mkey = this.wrapper.keyFromBytes(keyBytes);
        Util.destroy(keyBytes);
        // The mask shares are zeroed once used, so the mkey cannot be rebuilt again from memory.
        Util.destroy(this.maskBuffer);
        this.wrapper.reset();
        if (this.kek != null) {
            this.kek.destroy();
        }
        // kek is unwrapped under mkey, and the ID is derived from it.
        this.kek = unwrapKey(this.kekBuffer, this.mkey);
        computeId(this.kek);
        // A rand-key unwrap failure becomes CryptoTokenException, which read and RawPSE.read
        // handle with fresh entropy; by then mkey, kek and the ID are already set.
        try {
            if (this.randKey != null) {
                this.randKey.destroy();
            }
            // Without a stored rand key an empty buffer is allocated, so generateRandKey can later
            // wrap a new key into it.
            if (this.randBuffer == null) {
                this.randBuffer = new byte[this.wrapper.getOpaqueLength(
                        this.wrapper.getBlockSize())];
            } else {
                this.randKey = unwrapKey(this.randBuffer, this.kek);
            }
        } catch (PSEException ex) {
            throw new CryptoTokenException();
        }
    }

    public synchronized void write() throws IOException, PSEException {
        if (!this.inited) {
            throw new PSEException("PSE not inited");
        }
        if (this.secureRandom == null) {
            throw new PSEException("SecureRandom not set");
        }
        // Any existing mkey, mask or kek file aborts the write.
        if (this.exists()) {
            throw new PSEException("PSE already exists");
        }
        FileFactory.getInstance(this.path).mkdirs();
        // Shares are regenerated with fresh randomness before writing, so the mkey and masks files
        // written here pair with each other.
        generateMasks();
        writeMkey();
        writeMasks();
        writeKek();
        writeRand();
    }

    public void writeMasks() throws IOException {
        OutputStream outputStream = FileOutputStreamFactory.getInstance(
                FileFactory.getInstance(this.path, this.maskFileName)
        );
        outputStream.write(this.maskBuffer);
        outputStream.close();
    }
}
