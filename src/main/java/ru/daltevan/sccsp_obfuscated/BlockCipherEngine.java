/*
 * Declares the operations a block cipher engine offers: key setup, transforming single blocks,
 * size and name queries, and reset.
 */
package ru.daltevan.sccsp_obfuscated;

import ru.daltevan.crypto.SymmetricKey;

public interface BlockCipherEngine 
{
    int getBlockSize();
    void init(SymmetricKey keyInfo, boolean forEncryption);
    void setKeyParameters(CipherEngine keyParams);
    void transform(byte[] src, int srcOff, byte[] dest, int destOff);
    void finish();
    CipherEngine getKeyInfo();
    int getBlockLength();
    String getName();
    void reset();
}
