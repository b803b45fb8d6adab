/*
 * Binds OmacEngine to the Kuznyechik cipher: OmacEngine calls createKey in init to wrap the raw
 * key bytes, and uses 0x87 in its subkey shift.
 */
package ru.daltevan.crypto.gost3413;

import ru.daltevan.crypto.SymmetricKey;
import ru.daltevan.crypto.internal.KuznyechikKey;
import ru.daltevan.sccsp_obfuscated.Kuznyechik;

/**
 * MACs over the Kuznyechik block cipher (GOST R 34.12-2015, n = 128).
 */
public class KuznyechikMacEngine {

    public static class OMAC extends OmacEngine {
        public OMAC() {
            super(new Kuznyechik(), (byte) 0x87);
        }

        SymmetricKey createKey(byte[] key) {
            return new KuznyechikKey(key);
        }
    }
}
