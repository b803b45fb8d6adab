/*
 * Encrypts or decrypts in counter mode over the Magma block cipher, with ACPKM key meshing by
 * section size. init unpacks a nested chain of parameter objects into block size, section size, IV
 * and key, then builds and initializes a new CtrModeBase.CtrModeCipher. processBlock and reset
 * delegate to that instance.
 */
package ru.daltevan.sccsp_obfuscated;

import ru.daltevan.crypto.CipherParameters;
import ru.daltevan.crypto.internal.MagmaKey;
import ru.daltevan.crypto.params.KeyParameter;

public class MagmaCtrCipher implements ModeCipher {

    /**
     * Cipher
     */
    private CtrModeBase cipher;

    /**
     * Block size
     */
    private int blockSize;

    /**
     * Section size
     */
    private int sectionSize;

    /**
     * Mode
     */
    private boolean encrypting;

    /**
     * Key
     */
    private MagmaKey key;

    /**
     * Initialization vector
     */
    private byte[] iv;

    /**
     * Constructor
     */
    public MagmaCtrCipher() {
        blockSize = 64;
        sectionSize = 8192;
        key = null;
        iv = null;
    }

    /**
     * Initalization of the cipher for working with specified parameters
     */
    @Override
    public void init(boolean forEncrypting, CipherParameters params)
            throws IllegalArgumentException {
        encrypting = forEncrypting;
        CipherParameters temporary = params;
        // Wrappers may come in any order, each pointing to the next. A KeyParameter ends the walk,
        // and so does a wrapper whose inner parameters are null. Values not found keep what the
        // constructor or an earlier init set; for example, sectionSize stays 8192 if no
        // SectionSizeParameters appears.
        while (temporary != null) {
            // Section size
            if (temporary instanceof SectionSizeParameters) {
                SectionSizeParameters size = (SectionSizeParameters) temporary;
                sectionSize = size.getSectionSize();
                temporary = size.getParameters();
            }
            // Block size
            else if (temporary instanceof CipherParametersWrapper) {
                CipherParametersWrapper size = (CipherParametersWrapper) temporary;
                blockSize = size.getVariant();
                temporary = size.getParameters();
            }
            // Init vector
            else if (temporary instanceof ParametersWithData) {
                ParametersWithData ivParams = (ParametersWithData) temporary;
                // The IV is cloned, so later changes to the wrapper's array do not reach this
                // cipher.
                iv = ivParams.getData().clone();
                temporary = ivParams.getParameters();
            }
            // Key
            else if (temporary instanceof KeyParameter) {
                KeyParameter keyParameters = (KeyParameter) temporary;
                key = new MagmaKey(keyParameters.getKey());
                temporary = null;
            }
            else
                throw new IllegalArgumentException("invalid parameter passed to Magma init: " +
                        temporary.getClass().getName());
        }

        // Cipher
        cipher = new CtrModeBase.CtrModeCipher(
                CipherFactory.createCipher("Magma"), blockSize);
        cipher.setMeshing(AcpkmCipherFactory.create("ACPKM-CTR-Magma", sectionSize));
        cipher.init(key, iv, encrypting);
    }

    /**
     * Data processing
     */
    @Override
    public void processBlock(byte[] source, int offset, int length,
                             byte[] destination, int destinationOffset)
            throws IllegalArgumentException {
        // The underlying call takes length last, after the destination offset, unlike this
        // method's argument order.
        cipher.processBytes(source, offset, destination, destinationOffset,length);
    }

    /**
     * Destructor
     */
    @Override
    protected void finalize()
            throws Throwable {
        if (key != null)
            key.destroy();
        super.finalize();
    }

    /**
     * Reset
     */
    @Override
    public void reset() {
        // Restarts the cipher from the same key, IV and direction. Calling it before init throws
        // NullPointerException because cipher is still null.
        cipher.init(key, iv, encrypting);
    }

}
