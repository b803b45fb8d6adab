package ru.daltevan.crypto.provider;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that refers to an HSM device by its URL; reading is not supported.
 */
public class HSMInputStream extends InputStream
{
    private final String url;
    
    public HSMInputStream(String url)
    {
        this.url = url;
    }
    
    /**
     * @return the url
     */
    public String getUrl()
    {
        return url;
    }
    
    @Override
    public int read() throws IOException
    {
        // This throws an unchecked exception rather than IOException. The inherited bulk reads
        // call this method, so any nonempty read fails as well.
        throw new UnsupportedOperationException();
    }
    
}
