package ru.daltevan.cms;

import java.io.IOException;
import java.io.OutputStream;

/**
 * a holding class for a byte array of data to be processed.
 */
public class CMSProcessableByteArray
    implements CMSProcessable
{
    private byte[]  bytes;

    public CMSProcessableByteArray(
        byte[]  bytes)
    {
        this.bytes = bytes;
    }

    public void write(OutputStream zOut)
        throws IOException
    {
        zOut.write(bytes);
    }
}
