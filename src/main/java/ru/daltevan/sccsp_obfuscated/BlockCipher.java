/*
 * Contract for a block cipher that init sets up for one direction from CipherParameters. Callers
 * then transform single blocks or byte runs, each call returning an int count, and can reset it.
 */
package ru.daltevan.sccsp_obfuscated;

import ru.daltevan.crypto.CipherParameters;

public interface BlockCipher
{
    int getBlockSize();


    int processBlock(byte[] in, int inOff, byte[] out, int outOff)
            throws IllegalArgumentException, IllegalStateException;

    int processBytes(byte[] in, int inOff, byte[] out, int outOff, int len)
            throws IllegalArgumentException, IllegalStateException;


    void init(boolean forEncryption, CipherParameters params)
            throws IllegalArgumentException;


    String getAlgorithmName();


    void reset();
}
