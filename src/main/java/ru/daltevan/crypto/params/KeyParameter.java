/*
 * Holds raw key bytes as CipherParameters. getKey returns the same array reference that the
 * constructor received.
 */
package ru.daltevan.crypto.params;

import ru.daltevan.crypto.CipherParameters;

public class KeyParameter implements CipherParameters
{
    private byte[] key;

    public KeyParameter(byte[] key){
        this.key = key;
    }
    
    public byte[] getKey()
    {
        return key;
    }
}
