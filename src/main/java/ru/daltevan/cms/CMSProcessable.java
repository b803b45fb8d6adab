package ru.daltevan.cms;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Content that can be written out, more than once, to a stream.
 */
public interface CMSProcessable
{
    void write(OutputStream out)
        throws IOException, CMSInternalException;
}
