/*
 * Wraps an input stream so that every byte read is also fed into a JCE Mac. On close, it finishes
 * the MAC, stores the value, passes it to the wrapped stream if that stream is a MacValueReceiver,
 * and then closes the wrapped stream.
 */
package ru.daltevan.sccsp_obfuscated;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Mac;

public class MacInputStream
        extends FilterInputStream
{
    private final javax.crypto.Mac mac;
    private byte[] macValue;

    public MacInputStream(
            InputStream is,
            javax.crypto.Mac mac)
    {
        super(is);
        this.mac = mac;
    }
    @Override
    public void close() throws IOException
    {
        // The MAC covers only bytes returned through the two read methods, up to the moment close
        // is called.
        macValue = mac.doFinal();
        // hand the computed MAC to the wrapped stream if it can take it
        if (in instanceof MacValueReceiver)
            ((MacValueReceiver)in).setMacValue(macValue);
        in.close();
    }
    @Override
    public int read() throws IOException
    {
        int i = in.read();
        // A negative value means end of stream and must not be fed to the MAC.
        if (i >= 0)
            mac.update((byte)i);
        return i;
    }
    @Override
    public int read(byte[] buf, int off, int len) throws IOException
    {
        int r = in.read(buf, off, len);
        // Only the r bytes actually read are added. End of stream (-1) adds nothing.
        if (r >= 0)
            mac.update(buf, off, r);
        return r;
    }
}
