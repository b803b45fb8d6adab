package ru.daltevan.sccsp_obfuscated;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * <p>
 * Именованный источник данных: буферизованный поток, который при чтении
 * массива читает, пока не заполнит запрошенную длину или не кончатся данные
 * </p>
 */

public class NamedBufferedStream
{
	private String	name;

	private final InputStream wrappedStream;
	private final int bufferSize;

	/**
	 * A block read loops until len bytes arrive or the source ends, so a short count only ever
	 * means end of data.
	 */
	private class FullReadInputStream extends InputStream {
		InputStream bufferedIn;

		FullReadInputStream(InputStream inputStream, int size) {
			bufferedIn = new BufferedInputStream(inputStream, size);
		}

		@Override
		public void close() throws IOException {
			bufferedIn.close();
		}

		@Override
		public int read() throws IOException {
			return bufferedIn.read();
		}

		@Override
		public int read(byte b[], int off, int len) throws IOException {

			int total = 0;

			while (len != 0) {
				int rc = bufferedIn.read(b, off, len);
				if (rc <= 0)
					break;

				off += rc;
				len -= rc;
				total += rc;
			}
			// A zero-length request returns 0; -1 is returned only when nothing was read at end of
			// stream.
			if (total > 0 || len == 0) {
				return total;

			} else {
				return -1;
			}
		}
	}

	public NamedBufferedStream(InputStream inputStream) {
		// Default name is the id of PKCSObjectIdentifiers.data; the default buffer is 0x8000 =
		// 32768 bytes.
		this(PKCSObjectIdentifiers.data.getId(), inputStream);
	}

	public NamedBufferedStream(String dataName, InputStream stream) {

		this(dataName, stream, 0x8000);
	}

	public NamedBufferedStream(String dataName, InputStream stream, int size) {
		this.name = dataName;
		this.bufferSize = size;

		// Built once; closing the wrapped stream also closes the source stream.
		wrappedStream = new FullReadInputStream(stream, bufferSize);
	}

	public InputStream getWrappedStream() {
		return wrappedStream;
	}

	public String getName() {
		return name;
	}
}
