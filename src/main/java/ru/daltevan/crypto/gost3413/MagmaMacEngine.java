/*
 * Binds OmacEngine to the Magma cipher: OmacEngine calls createKey in init to wrap the raw key
 * bytes, and uses 0x1b in its subkey shift.
 */
package ru.daltevan.crypto.gost3413;

import ru.daltevan.crypto.SymmetricKey;
import ru.daltevan.crypto.internal.MagmaKey;
import ru.daltevan.sccsp_obfuscated.MagmaEngine;

/**
 * MACs over the Magma block cipher (GOST R 34.12-2015, n = 64).
 */
public class MagmaMacEngine {

    public static class OMAC extends OmacEngine {
        public OMAC() {
            super(new MagmaEngine(), (byte) 0x1b);
        }

        SymmetricKey createKey(byte[] key) {
            return new MagmaKey(key);
        }
    }
}
