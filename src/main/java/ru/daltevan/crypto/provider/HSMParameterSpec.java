package ru.daltevan.crypto.provider;

import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

/**
 * HSM parameters for key generation and CSP access.
 */
public class HSMParameterSpec
    implements AlgorithmParameterSpec
{
    private final String url;
    private final String alias;
    private final AlgorithmParameterSpec algorithmParameterSpec;
    /**
     * The PIN is null until setPIN is called. configure passes it to the HSM as is.
     */
    private char[] pin;
    
    /**
     * Constructor.
     * 
     * @param url   URL identifying the CSP e.g. csp://localhost.
     * @param alias of the key in the store.
     * @param keyParameterSpec AlgorithmParameterSpec used for the key.
     */
    public HSMParameterSpec(String url, String alias, AlgorithmParameterSpec keyParameterSpec)
    {
        this.url = url;
        this.alias = alias;
        this.algorithmParameterSpec = keyParameterSpec;
    }
    
    @Override
    protected void finalize() throws Throwable
    {
        if (this.pin != null)
        {
            // The PIN is wiped when the object is collected, if it still holds one.
            Arrays.fill(this.pin, (char) 0);
        }
        
        super.finalize();
    }

    public AlgorithmParameterSpec getAlgorithmParameterSpec()
    {
        return algorithmParameterSpec;
    }
    
    /**
     * @return the alias
     */
    public String getAlias()
    {
        return alias;
    }

    public char[] getPIN()
    {
        return this.pin;
    }

    /**
     * @return the url of the HSM.
     */
    public String getUrl()
    {
        return this.url;
    }
    
    /**
     * The old PIN is zeroed first. A null argument just clears it.
     */
    public void setPIN(char[] pin)
    {
        if (this.pin != null)
        {
            Arrays.fill(this.pin, (char) 0);
            this.pin = null;
        }
    
        if (pin != null)
        {
            // Storing a clone lets the caller wipe its own array without affecting this spec.
            this.pin = pin.clone();
        }
    }
    
}
