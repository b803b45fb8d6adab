/*
 * Reads a token file completely at construction through the native tokenFileRead and serves all
 * reads from an in-memory ByteArrayInputStream; close hands the bytes to Util.destroy, and
 * finalize calls close.
 */
package ru.daltevan.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.daltevan.util.Util;

public class TokenFileInputStream extends InputStream {

	private TokenFile file;
	private byte[] data;
	private ByteArrayInputStream stream;

	public TokenFileInputStream(TokenFile file) throws IOException {

		// Checking the library first makes a missing "tokio" library fail with
		// UnsatisfiedLinkError before the native read; a null result from the read becomes
		// IOException.
		TokenFile.checkNative();
		this.file = file;
		data = tokenFileRead(file.getPath());
		if (data == null) {
			throw new IOException("couldn't read file: " + file.getPath());
		}
		stream = new ByteArrayInputStream(data);
	}

	private native byte[] tokenFileRead(String path);
	
	@Override
	public int available() {

		return stream.available();
	}
	
	/**
	 * Forwards to the owning TokenFile, so the stream shares that file's cached PIN.
	 */
	public char[] callback() {
		return file.callback();
	}

	@Override
	public void close() {

		if (data != null) {
			Util.destroy(data);
		}
		try {
			stream.close();
		} 
		catch (IOException e) {
		}
	}

	@Override
	protected void finalize() throws Throwable {

		close();
		super.finalize();
	}

	@Override
	public void mark(int readlimit) {

		stream.mark(readlimit);
	}

	@Override
	public boolean markSupported() {

		return stream.markSupported();
	}

	@Override
	public int read() throws IOException {

		return stream.read();
	}

	@Override
	public int read(byte[] buffer) throws IOException {

		return stream.read(buffer);
	}

	@Override
	public int read(byte[] buffer, int offset, int length) {

		return stream.read(buffer, offset, length);
	}

	@Override
	public void reset() {

		stream.reset();
	}

	@Override
	public long skip(long byteCount) {

		return stream.skip(byteCount);
	}
}
