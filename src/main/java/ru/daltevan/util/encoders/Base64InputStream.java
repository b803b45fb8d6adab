package ru.daltevan.util.encoders;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.util.encoders.Base64;

/**
 * Decodes BASE64 text read from the underlying stream. White space is skipped; the data ends at
 * the end of the stream or at a '-' (the start of a "-----END" line).
 */
public class Base64InputStream extends FilterInputStream
{
	private byte[] decoded = new byte[0];
	private int pos;
	private boolean eof;

	public Base64InputStream(InputStream in)
	{
		super(in);
	}

	public int read() throws IOException
	{
		if (pos == decoded.length && !fill())
		{
			return -1;
		}
		return decoded[pos++] & 0xff;
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		if (len == 0)
		{
			return 0;
		}
		int n = 0;
		while (n < len)
		{
			int c = read();
			if (c < 0)
			{
				break;
			}
			b[off + n++] = (byte)c;
		}
		return n == 0 ? -1 : n;
	}

	public boolean markSupported()
	{
		return false;
	}

	public int available()
	{
		return decoded.length - pos;
	}

	/**
	 * Decodes the next group of four characters.
	 */
	private boolean fill() throws IOException
	{
		byte[] quad = new byte[4];
		int n = 0;
		while (!eof && n < 4)
		{
			int c = in.read();
			if (c < 0 || c == '-')
			{
				eof = true;
			}
			else if (!Character.isWhitespace((char)c))
			{
				quad[n++] = (byte)c;
			}
		}
		if (n == 0)
		{
			return false;
		}
		if (n < 4)
		{
			throw new IOException("truncated BASE64 data");
		}
		decoded = Base64.decode(quad);
		pos = 0;
		return decoded.length > 0 || fill();
	}
}
