/*
 * Serves as a locator for a PKCS#11 token, not as a byte source: it holds a module name, a slot
 * number and an optional certificate alias. Every read, skip, mark and available call throws
 * UnsupportedOperationException, while close and reset do nothing. inserted and logout each build
 * a fresh PKCS11Wrapper from the stored module and slot and delegate to it, so no wrapper is kept
 * between calls.
 */
package ru.daltevan.crypto.provider;

import java.io.IOException;
import java.io.InputStream;

import ru.daltevan.crypto.pkcs11.PKCS11Wrapper;

public class PKCS11InputStream extends InputStream {
    private String moduleName;
    private int slotNumber = PKCS11Wrapper.ANY_SLOT;
    private String certificateAlias;

    public PKCS11InputStream(String moduleName, int slotNumber) {
        this.moduleName = moduleName;
        // Any negative slot number is replaced with ANY_SLOT.
        this.slotNumber = ((slotNumber < 0) ? PKCS11Wrapper.ANY_SLOT : slotNumber);
    }
    public PKCS11InputStream(String moduleName) {
        this(moduleName, PKCS11Wrapper.ANY_SLOT);
    }

    public String getModuleName()
    {
        return moduleName;
    }
    public int getSlotNumber()
    {
        return slotNumber;
    }

    /**
     * The alias is only stored and returned by getCertificateAlias; no other method here reads it.
     */
    public void setCertificateAlias(String alias)
    {
        this.certificateAlias = alias;
    }
    public String getCertificateAlias()
    {
        return certificateAlias;
    }

    public int available()
    {
        throw new UnsupportedOperationException();
    }
    public void close()
    {
    }

    public boolean inserted()
    {
        PKCS11Wrapper module = new PKCS11Wrapper(moduleName, slotNumber);
        return module.inserted();
    }
    public boolean logout()
    {
        PKCS11Wrapper module = new PKCS11Wrapper(moduleName, slotNumber);
        return module.logout();
    }

    public void mark(int readLimit)
    {
        throw new UnsupportedOperationException();
    }
    public boolean markSupported()
    {
        return false;
    }

    public int read() throws IOException
    {
        throw new UnsupportedOperationException();
    }
    public int read(byte[] b)
    {
        throw new UnsupportedOperationException();
    }
    public int read(byte[] b, int off, int len)
    {
        throw new UnsupportedOperationException();
    }
    public void reset()
    {
    }
    public long skip(long n)
    {
        throw new UnsupportedOperationException();
    }
}
