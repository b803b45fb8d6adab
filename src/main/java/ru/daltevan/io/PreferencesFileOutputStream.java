/*
 * Collects everything written into an in-memory buffer and stores it only on close, Base64-encoded
 * as the string value of the file's key; flush does nothing, so nothing reaches storage before
 * close.
 */
package ru.daltevan.io;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.util.encoders.Base64;

public class PreferencesFileOutputStream extends OutputStream {

	private PreferencesFile file;
	private ByteArrayOutputStream buffer;

	public PreferencesFileOutputStream(PreferencesFile file) {

		this.file = file;
		buffer = new ByteArrayOutputStream();
	}

	private void writePreference(byte[] data) throws IOException {
		
		if (file.getContext() == null) {
			throw new IOException("Context not set");
		}
		ByteArrayOutputStream encodedStream = new ByteArrayOutputStream();
		// Each close replaces the whole stored value with the encoding of all bytes written so
		// far, and apply() persists it asynchronously.
		Base64.encode(data, encodedStream);
		SharedPreferences preferences = file.getContext().getSharedPreferences(file.getPreferencesName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(file.getKey(), encodedStream.toString());
		editor.apply();
	}
	
	@Override
	public void close() throws IOException {
		
		try {
			// The buffer is closed even when storing fails, for example with IOException when no
			// Context is set.
			writePreference(buffer.toByteArray());
		}
		finally {
			buffer.close();
		}
	}

	@Override
	public void flush() throws IOException {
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
