/*
 * Represents a private key by a module URL and alias, and can also hold a PIN and the matching
 * public key.
 */
package ru.daltevan.crypto.provider;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;

public class JDKHSMPrivateKey implements PrivateKey {
     private PublicKey publicKey;
    private char[] pin;
    private final String format = "HSM";
    private final String url;
    private final String alias;

    
     public JDKHSMPrivateKey(String url, String alias) {
        this.url = url;
        this.alias = alias;
    }

    @Override
    protected void finalize() throws Throwable {
        if (pin!=null)
            Arrays.fill(pin, '\0');
        super.finalize();        
    }
    
   

    @Override
    public String getAlgorithm() {
        String algName;
        try 
        {
          // The algorithm name comes from the attached public key; without one, or if reading it
          // throws, the name falls back to "HSM".
          algName =  getPublicKey()!=null ? getPublicKey().getAlgorithm() : format;
        } catch (Exception e) {
            algName = format;        
        }
        return algName;
    }

    public String getAlias() {
        return alias;
    }

    @Override
    public byte[] getEncoded() {
        // The encoding is the text "url/alias" in the platform default charset, not key material.
        return (url+"/"+alias).getBytes();
    }

    @Override
    public String getFormat() {
        return format;
    }



    public char[] getPIN() {
        return pin;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The held copy is zeroed and dropped before a clone of the new PIN is stored, so later
     * changes to the caller's array don't reach this key; passing null clears the PIN.
     */
    public void setPIN(char[] pin) {
        char[] old = this.pin;
        if (old!=null) {
            Arrays.fill(old, '\0');
            this.pin = null;
        }
        if (pin!=null) {
            this.pin = pin.clone();
        }
    }

    public void setPublicKey(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    
}
