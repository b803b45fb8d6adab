/*
 * Streaming cipher contract: init with a key and IV, then process byte ranges from in to out.
 */
package ru.daltevan.sccsp_obfuscated;

public interface MeshCipherCore
{
    int getBlockSize();


    void process(byte[] in, int inOff, byte[] out, int outOff, int len);


    void init(byte[] key, byte[] iv);


    void reset();


    int getKeySize();
}
