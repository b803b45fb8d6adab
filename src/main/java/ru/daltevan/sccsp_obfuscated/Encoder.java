package ru.daltevan.sccsp_obfuscated;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Encodes and decodes byte data, writing the result to a stream.
 */
public interface Encoder
{
    int encode(byte[] data, int off, int length, OutputStream out) throws IOException;

    int decode(byte[] data, int off, int length, OutputStream out) throws IOException;

    int decodeString(String data, OutputStream out) throws IOException;
}
