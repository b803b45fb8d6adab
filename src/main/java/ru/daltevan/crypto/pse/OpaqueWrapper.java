/*
 * Base class for the ciphers a PSE uses to wrap keys and opaque data. Each subclass supplies key
 * generation, key building from raw bytes, encryption and decryption into arrays, a MAC, and the
 * block, header and opaque lengths that PSE uses to size its buffers. A wrapper is bound at
 * construction to the PSE it serves. forMagic picks a subclass from the first byte of a stored
 * master-key header, and forName picks one from an algorithm name, so stored and newly generated
 * PSEs map onto the same two subclasses.
 */
package ru.daltevan.crypto.pse;

import ru.daltevan.crypto.SymmetricKey;

/**
 * Opaque block wrapping methods.
 */
public abstract class OpaqueWrapper {
    /**
     * PSE this wrapper was built for; PSE.clone hands the same wrapper to the copy, so the copy's
     * wrapper still refers to the original PSE.
     */
    protected PSE pse;

    public OpaqueWrapper(PSE pse) {
        this.pse = pse;
    }

    /**
     * Return the size of the opaque representation of a block
     *
     * @param size block size
     * @return  size of the opaque block
     */
    public abstract int getOpaqueLength(int size);

    /**
     * Maps 0x22 to GostWrapAlgorithm and 0x23 to KuznyechikWrapAlgorithm. PSE.readMkey passes
     * header byte 0 here, and any other value ends the read with IllegalArgumentException.
     */
    static OpaqueWrapper forMagic(byte magic, PSE pse) {
        OpaqueWrapper wrapper;
        switch ((int) magic) {
            case 0x22:
                wrapper = new GostWrapAlgorithm(pse);
                break;
            case 0x23:
                wrapper = new KuznyechikWrapAlgorithm(pse);
                break;
            default:
                throw new IllegalArgumentException(
                        "unknown magic number: " +
                                (int) magic
                );
        }
        return wrapper;
    }

    /**
     * The name match ignores case, so "GOST28147" and the "Gost28147" that readMkey stores both
     * select GostWrapAlgorithm; a null name throws NullPointerException.
     */
    public static OpaqueWrapper forName(String algorithm, PSE pse) {
        OpaqueWrapper wrapper;
        if (algorithm.equalsIgnoreCase("Kuznyechik")) {
            wrapper = new KuznyechikWrapAlgorithm(pse);
        } else if (algorithm.equalsIgnoreCase("GOST28147")) {
            wrapper = new GostWrapAlgorithm(pse);
        } else {
            throw new IllegalArgumentException(
                    "unknown or usupported algorinhm: " +
                            algorithm
            );
        }
        return wrapper;
    }

    public abstract int decryptInto(
            byte[] input,
            int inputOffset,
            int inputLen,
            byte[] output,
            int outputOffset,
            SymmetricKey key
    ) throws PSEException;

    public abstract SymmetricKey generateKey();
    public abstract SymmetricKey keyFromBytes(byte[] data);
    public abstract byte[] computeMac(
            SymmetricKey key,
            byte[] input,
            int inputOffset,
            int inputLen
    );
    public abstract byte[] decrypt(
            byte[] input,
            int inputOffset,
            int inputLen,
            SymmetricKey key
    ) throws PSEException;

    public abstract int encryptInto(
            byte[] input,
            int inputOffset,
            int inputLen,
            byte[] output,
            int outputOffset,
            SymmetricKey key
    );

    /**
     * Initialize block wrapping routines
     *
     * @throws PSEException if initialization failed
     */
    public abstract void init() throws PSEException;

    public abstract byte[] encrypt(
            byte[] input,
            int inputOffset,
            int inputLen,
            SymmetricKey key
    );
    public abstract int getBlockSize();
    public abstract int getHeaderLength();
    public abstract void reset() throws PSEException;
}
