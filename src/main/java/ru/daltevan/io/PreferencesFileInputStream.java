/*
 * Reads a PreferencesFile entry in one step at construction: the key's Base64 string is fetched
 * from SharedPreferences and decoded into a byte array. All read, skip, mark and reset calls are
 * then served from an in-memory ByteArrayInputStream over that array. Closing hands the decoded
 * bytes to Util.destroy, and finalize also calls close.
 */
package ru.daltevan.io;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.daltevan.util.Util;
import org.bouncycastle.util.encoders.Base64;

public class PreferencesFileInputStream extends InputStream {

	private PreferencesFile file;
	private byte[] data;
	private ByteArrayInputStream stream;

	public PreferencesFileInputStream(PreferencesFile file) throws IOException {

		this.file = file;
		data = readPreference();
		if (data == null) {
			throw new IOException("couldn't read preference: " + file.getPath());
		}
		stream = new ByteArrayInputStream(data);
	}

	private byte[] readPreference() throws IOException {
		
		if (file.getContext() == null) {
			throw new IOException("Context not set");
		}
		SharedPreferences preferences = file.getContext().getSharedPreferences(file.getPreferencesName(), Context.MODE_PRIVATE);
		// A missing key reads as an empty string and yields an empty array, so an absent entry
		// opens as an empty stream; a missing Context throws IOException above.
		String encodedData = preferences.getString(file.getKey(), "");
		byte[] data;
		if (encodedData.length() != 0) {
			data = Base64.decode(encodedData.getBytes());
		}
		else {
			data = new byte[0];
		}
		return data;
	}
	
	@Override
	public int available() {

		return stream.available();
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
