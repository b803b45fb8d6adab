/*
 * Presents files on a token as File objects by sending each query to native methods of the "tokio"
 * library, keyed by the path string. The queries cover existence, type, length, listing, deletion,
 * directory creation, insertion and logout. The library is loaded once for the class; on failure
 * the error is printed, and checkNative, used by the token streams, throws UnsatisfiedLinkError.
 * Each instance caches a PIN, set through setPIN or obtained through callback.
 */
package ru.daltevan.io;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;

import ru.daltevan.crypto.PasswordRequiredException;
import ru.daltevan.util.Util;

public class TokenFile extends File {

	/**
	 * Stays false when loading fails; native methods then throw UnsatisfiedLinkError when called.
	 */
	static private boolean libraryLoaded = false;

	static {
		try {
			System.loadLibrary("tokio");
			libraryLoaded = true;
		} catch (UnsatisfiedLinkError e) {
			System.err.println(e);
		}
	}
	
	private char[] pin;

	public TokenFile(File parent, String child) {
		super(parent, child);
	}

	public TokenFile(String pathname) {
		super(pathname);
	}

	public TokenFile(String parent, String child) {
		super(parent, child);
	}
	
	public static void checkNative() {
		if (!libraryLoaded) {
			throw new UnsatisfiedLinkError("native library tokio not found");
		}
	}

	private native boolean tokenFileDelete(String pathname);
	private native boolean tokenFileExists(String pathname);
	private native long tokenFileLength(String pathname);
	private native String[] tokenFileList(String pathname);

	private native boolean tokenIsDirectory(String pathname);
	private native boolean tokenIsFile(String pathname);
	
	private native boolean tokenIsInserted(String pathname);
	private native boolean tokenLogout(String pathname);
	private native boolean tokenMkdir(String pathname);
	
	/**
	 * Returns the cached PIN if there is one. Otherwise, when the system property
	 * ru.daltevan.io.TokenFile.NonInteractive is "true", it throws PasswordRequiredException
	 * instead of prompting; else it asks TokenPIN and caches the answer. A null answer leaves the
	 * cache empty, so the next call asks again.
	 */
	public char[] callback() {
		
		if (pin != null) {
			return pin;
		}
		if (Boolean.getBoolean("ru.daltevan.io.TokenFile.NonInteractive")) {
			throw new PasswordRequiredException("PIN is required to access the file: " + getAbsolutePath());
		}
		TokenPIN pinRequestor = new TokenPIN();
		pin = pinRequestor.getPassword(getPath());
		return pin;
	}
	
	@Override
	public boolean canRead() {
		return isFile();
	}

	@Override
	public boolean canWrite() {
		return isFile();
	}

	@Override
	public boolean createNewFile() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public boolean delete() {
		
		// Deletion is attempted only after the native existence check succeeds.
		if (exists()) {
			return tokenFileDelete(getPath());
		}
		return false;
	}

	@Override
	public void deleteOnExit() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean exists() {
		
		return tokenFileExists(getPath());
	}

	@Override
	protected void finalize() throws Throwable {
		Util.destroy(pin);
		super.finalize();
	}
	
	/**
	 * Returns the cached array itself, not a copy, so changes made by the caller affect the stored
	 * PIN.
	 */
	public char[] getPIN() {
		return pin;
	}
	
	public boolean inserted() {
		return tokenIsInserted(getPath());
	}
	
	@Override
	public boolean isDirectory() {
		return tokenIsDirectory(getPath());
	}

	@Override
	public boolean isFile() {
		return tokenIsFile(getPath());
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public long lastModified() {
		
		throw new UnsupportedOperationException();
	}

	@Override
	public long length() {
		
		if (isFile()) {
			return tokenFileLength(getPath());
		}
		return 0;
	}

	@Override
	public String[] list() {
		
		if (isDirectory()) {
			String[] s = tokenFileList(getPath());
			// A null native answer for a directory becomes an empty array, while non-directories
			// get null.
			return s == null ? new String[0] : s;
		}
		return null;
	}

	@Override
	public String[] list(FilenameFilter filter) {
		throw new UnsupportedOperationException();
	}

	@Override
	public File[] listFiles() {
		throw new UnsupportedOperationException();
	}

	@Override
	public File[] listFiles(FileFilter filter) {
		throw new UnsupportedOperationException();
	}

	@Override
	public File[] listFiles(FilenameFilter filter) {
		throw new UnsupportedOperationException();
	}
	
	public boolean logout() {
		return tokenLogout(getPath());
	}
	
	@Override
	public boolean mkdir() {
		
		return tokenMkdir(getPath());
	}

	/**
	 * Makes the same single native call as mkdir, with no separate creation of parent directories.
	 */
	@Override
	public boolean mkdirs() {
		
		return tokenMkdir(getPath());
	}

	@Override
	public boolean renameTo(File dest) {
		
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean setLastModified(long time) {
		
		throw new UnsupportedOperationException();
	}

	/**
	 * Stores a copy of the PIN; null is ignored, so this method cannot clear the cache.
	 */
	public void setPIN(char[] pin) {
		if (pin != null) {
			this.pin = pin.clone();
		}
	}
	
	@Override
	public boolean setReadOnly() {
		
		throw new UnsupportedOperationException();
	}
}
