/*
 * Pairs another AlgorithmParameterSpec with the PKCS#11 module, slot and key name it applies to,
 * plus an optional PIN. The PIN is cloned when set, wiped with zero characters before it is
 * replaced, and wiped again on finalization; the wrapped spec is kept as given.
 */
package ru.daltevan.crypto.provider;

import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import ru.daltevan.crypto.pkcs11.PKCS11Wrapper;

public class PKCS11ParameterSpec implements AlgorithmParameterSpec {
    private String moduleName;
    private String keyName;
    private AlgorithmParameterSpec algorithmParameterSpec;
    private char[] pin;
    private int slotNumber = PKCS11Wrapper.ANY_SLOT;

    public PKCS11ParameterSpec(String moduleName, int slotNumber, String keyName, AlgorithmParameterSpec algorithmParameterSpec) {
        this.moduleName = moduleName;
        this.keyName = keyName;
        // A negative slot number is stored as ANY_SLOT.
        this.slotNumber = ((slotNumber < 0) ? PKCS11Wrapper.ANY_SLOT : slotNumber);
        this.algorithmParameterSpec = algorithmParameterSpec;
    }

    public PKCS11ParameterSpec(String moduleName, String keyName, AlgorithmParameterSpec algorithmParameterSpec) {
        this(moduleName, PKCS11Wrapper.ANY_SLOT, keyName, algorithmParameterSpec);
    }

    protected void finalize() throws Throwable {
        if (this.pin != null) {
            Arrays.fill(this.pin, '\0');
        }
        super.finalize();
    }
    public AlgorithmParameterSpec getAlgorithmParameterSpec() {
        return algorithmParameterSpec;
    }
    public String getKeyName() {
        return this.keyName;
    }
    public String getModuleName() {
        return this.moduleName;
    }
    /**
     * The stored array itself is returned, so clearing it changes what later callers see.
     */
    public char[] getPIN() {
        return this.pin;
    }
    public int getSlotNumber() {
        return this.slotNumber;
    }

    /**
     * Passing null wipes and drops the current PIN without storing a new one.
     */
    public void setPIN(char[] pin) {
        if (this.pin != null) {
            Arrays.fill(this.pin, '\0');
            this.pin = null;
        }
        if (pin != null)
            this.pin = pin.clone();
    }
}
