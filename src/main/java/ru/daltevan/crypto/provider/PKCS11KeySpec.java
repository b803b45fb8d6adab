/*
 * Names a key held on a PKCS#11 token by module, slot and key name, plus an optional PIN. The
 * object keeps its own copy of the PIN and overwrites it with zero characters when it is replaced
 * or when the object is finalized.
 */
package ru.daltevan.crypto.provider;

import java.security.spec.KeySpec;
import java.util.Arrays;

import ru.daltevan.crypto.pkcs11.PKCS11Wrapper;

public class PKCS11KeySpec implements KeySpec {
    protected String algorithm;
    private String moduleName;
    private String keyName;
    private char[] pin;
    private int slotNumber = PKCS11Wrapper.ANY_SLOT;

    public PKCS11KeySpec(String moduleName, int slotNumber, String keyName) {
        this.moduleName = moduleName;
        // Negative slot numbers fall back to ANY_SLOT.
        this.slotNumber = ((slotNumber < 0) ? PKCS11Wrapper.ANY_SLOT : slotNumber);
        this.keyName = keyName;
    }

    public PKCS11KeySpec(String moduleName, String keyName) {
        this(moduleName, PKCS11Wrapper.ANY_SLOT, keyName);
    }

    @Override
    protected void finalize() throws Throwable {
        if (pin != null) {
            Arrays.fill(pin, '\0');
        }
        super.finalize();
    }

    public String getAlgorithm() {
        return this.algorithm;
    }
    public String getKeyName() {
        return this.keyName;
    }
    public String getModuleName() {
        return this.moduleName;
    }
    /**
     * Returns the internal array, not a copy, so a caller that clears it also clears the stored
     * PIN.
     */
    public char[] getPIN() {
        return pin;
    }
    public int getSlotNumber() {
        return slotNumber;
    }

    public void setPIN(char[] pin) {
        if (this.pin != null) {
            Arrays.fill(this.pin, '\0');
            this.pin = null;
        }
        if (pin != null) {
            this.pin = pin.clone();
        }
    }
}
