package ru.daltevan.crypto.cms;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import ru.daltevan.cms.CMSContentInfoParser;
import ru.daltevan.util.encoders.Base64InputStream;

/**
 * Parses CMS data, either DER-encoded or BASE64-encoded.
 */
public abstract class ContentInfoParser
{
	/**
	 * Returns a stream positioned at the start of the DER data: either the input itself or a
	 * BASE64 decoder over it, with a leading header line skipped.
	 */
	static InputStream prepareInputStream(InputStream in) throws IOException
	{
		// Check input argument
		if(in == null)
			throw new IllegalArgumentException("null input stream passed");

		// Check input stream support for "mark" operation
		if(in.markSupported() == false)
			in = new BufferedInputStream(in);

		// Get first byte from input stream
		in.mark(1);
		int firstByte = in.read();
		in.reset();

		// DER-encoded data starts with a SEQUENCE tag
		if(firstByte == 0x30)
			return in;

		// Check if the stream wrapped with BASE64
		// We only care for the first 11 bytes, so
		//   that's all we'll peek at.
		byte[] header = new byte[11];

		// The mark lets reset() give the 11 bytes back when no header is present, so headerless
		// BASE64 is decoded from its first byte.
		in.mark(header.length);
		in.read(header);

		if(Arrays.equals(header, "-----BEGIN ".getBytes()) == true)
		{
			// If we wrapped, skip any character until we see a newline.
			int testChar;
			do {
				testChar = in.read();
			} while (testChar != '\n' && testChar > 0);
		}
		else
			in.reset();

		// Decode the remaining data from BASE64.
		return new Base64InputStream(in);
	}

	public static String getContentType(InputStream in)
	{
		// Check input argument
		if(in == null)
				throw new IllegalArgumentException("null input stream passed");

		// Check input stream support for "mark" operation
		if(in.markSupported() == false)
			in = new BufferedInputStream(in);
		InputStream source = in;

		try {
			// Marking the given stream itself lets reset() undo all reads of the probe, leaving
			// the stream at its start for the caller.
			source.mark(Integer.MAX_VALUE);
			in = prepareInputStream(new BufferedInputStream(source));
			CMSContentInfoParser contentInfoParser = new CMSContentInfoParser(in);
			String contentType = contentInfoParser.getContentType();
			contentInfoParser.close();
			source.reset();
			return contentType;
		}
		catch(Exception e) {
			try {
				source.reset();
			}
			catch(IOException ioe) {
			}
			return ContentType.DATA;
		}
	}

	public static ContentInfoParser getInstance(InputStream in) throws IOException, CMSException
	{
		// Check input argument
		if(in == null)
			throw new IllegalArgumentException("null input stream passed");

		// Check input stream support for "mark" operation
		if(in.markSupported() == false)
			in = new BufferedInputStream(in);

		// Get content type of CMS data
		String contentType = getContentType(in);

		// Remove BASE64
		in = prepareInputStream(in);

		// Switch parsing by content type
		if(contentType.equals(ContentType.ENVELOPED_DATA))
			return new EnvelopedDataParser(in, false);
		else if(contentType.equals(ContentType.SIGNED_DATA))
			return new SignedDataParser(in, false);
		else if(contentType.equals(ContentType.AUTHENTICATED_DATA))
			return new AuthenticatedDataParser(in, false);

		// Any other content type, including DATA from a failed probe, gives null rather than an
		// exception.
		return null;
	}
}
