/*
 * Cipher engine contract: set key size, wrap a key, reset, report rounds and block size.
 */
package ru.daltevan.sccsp_obfuscated;

import ru.daltevan.crypto.SymmetricKey;

public interface CipherEngine {
    public void setKeySize(int keySize);
    public SymmetricKey wrapKey(SymmetricKey k);
    public void reset();
    public int getRounds();
    public int getBlockSize();
}
