package ru.daltevan.crypto.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import ru.daltevan.crypto.Mac;

/**
 * A stream that allows computing any message authentication code (MAC) of all
 * bytes written to a stream.
 *
 */
public class MacOutputStream extends FilterOutputStream {

	protected Mac mac;

	/**
	 * @param out The output stream
	 * @param mac The MAC to be used
	 */
	public MacOutputStream(OutputStream out, Mac mac) {
		super(out);
		this.mac = mac;
	}

	/**
	 * @return The MAC
	 */
	public Mac getMac() {
		return mac;
	}

	@Override
	public void write(int b) throws IOException {
		// The MAC is updated before the write, so a byte counts toward the MAC even if the write
		// throws.
		mac.update((byte) b);
		out.write(b);
	}

	@Override
	public void write(byte[] bytes, int off, int len) throws IOException {
		mac.update(bytes, off, len);
		out.write(bytes, off, len);
	}
}
