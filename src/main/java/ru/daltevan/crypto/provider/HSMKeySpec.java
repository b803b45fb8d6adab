/*
 * Names a key held on an HSM by device URL and alias, with an optional PIN kept as a private copy.
 * setPIN zeroes and drops any earlier copy before cloning the new one, and finalize zeroes the
 * copy when the object is collected. The algorithm field is never set in this class.
 */
package ru.daltevan.crypto.provider;

import java.security.spec.KeySpec;
import java.util.Arrays;

public class HSMKeySpec
    implements KeySpec
{

    protected String algorithm;
    private final String url;
    private final String alias;
    private char[] pin;
    
    public HSMKeySpec(String url, String alias)
    {
        this.url = url;
        this.alias = alias;
    }

    protected void finalize() throws Throwable
    {
        if (pin != null)
        {
            Arrays.fill(pin, (char) 0);
        }
        super.finalize();
    }

    public String getAlgorithm()
    {
        return algorithm;
    }
    
    public String getAlias()
    {
        return alias;
    }

    public synchronized char[] getPIN()
    {
        return pin;
    }
    
    public String getUrl()
    {
        return this.url;
    }

    /**
     * Passing null just clears the PIN, after which getPIN returns null.
     */
    public synchronized void setPIN(char[] pin)
    {
        if (this.pin != null)
        {
            Arrays.fill(this.pin, (char) 0);
            this.pin = null;
        }

        if (pin != null)
        {
            this.pin = pin.clone();
        }
    }

}
