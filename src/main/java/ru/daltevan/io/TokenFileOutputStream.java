/*
 * Buffers written bytes in memory and sends them to the token in one native call on close. The
 * flag set through setPrivate chooses between the private and the ordinary write, so setPrivate
 * must be called before close.
 */
package ru.daltevan.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class TokenFileOutputStream extends OutputStream {

	private boolean isPrivate;
	private TokenFile file;
	private ByteArrayOutputStream buffer;

	public TokenFileOutputStream(TokenFile file) {

		TokenFile.checkNative();
		this.file = file;
		buffer = new ByteArrayOutputStream();
	}

	private native int tokenFileWrite(String path, byte[] data);
	private native int tokenPrivateFileWrite(String path, byte[] data);
	
	/**
	 * Delegates to the owning file's PIN cache.
	 */
	public char[] callback() {
		return file.callback();
	}
	
	@Override
	public void close() throws IOException {
		
		try {
			int length = buffer.size();
			int rv;
			if (isPrivate) {
				rv = tokenPrivateFileWrite(file.getPath(), buffer.toByteArray());
			}
			else {
				rv = tokenFileWrite(file.getPath(), buffer.toByteArray());
			}
			// The native call returns the count of bytes written; any other value, such as 256 for
			// a 300-byte buffer, becomes IOException, and the buffer is closed either way.
			if (rv != length) {
				throw new IOException("error writing data to token");
			}
		}
		finally {
			buffer.close();
		}
	}

	@Override
	public void flush() throws IOException {
	}
	
	public void setPrivate(boolean isPrivate) {
		this.isPrivate = isPrivate;
	}

	@Override
	public void write(int oneByte) throws IOException {

		buffer.write(oneByte);
	}

	@Override
	public void write(byte[] buffer) throws IOException {

		this.buffer.write(buffer);
	}

	@Override
	public void write(byte[] buffer, int offset, int length) throws IOException {

		this.buffer.write(buffer, offset, length);
	}
}
