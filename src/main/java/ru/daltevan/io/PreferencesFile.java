/*
 * Presents Android SharedPreferences as a File so it can pass through File-based APIs. A path
 * "<prefix>:/<preferences name>/<key>" names one string entry, and a path with no key part names
 * the whole preferences set as a directory. Each constructor takes the Context from
 * JCEAndroidProvider.getInstance(null) and parses the path, throwing IllegalArgumentException when
 * ":/" is absent. Existence, deletion and listing query SharedPreferences directly, while content
 * goes through PreferencesFileInputStream and PreferencesFileOutputStream as Base64 text.
 * Timestamps, renaming and filtered listings throw UnsupportedOperationException.
 */
package ru.daltevan.io;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Set;
import java.util.Vector;

import ru.daltevan.crypto.provider.JCEAndroidProvider;

public class PreferencesFile extends File {


	private Context context;
	
	private String key;
	private String preferencesName;

	public PreferencesFile(File parent, String child) {
		super(parent, child);
		setContext(JCEAndroidProvider.getInstance(null).getContext());
		parsePath();
	}

	public PreferencesFile(String pathname) {
		super(pathname);
		setContext(JCEAndroidProvider.getInstance(null).getContext());
		parsePath();
	}

	public PreferencesFile(String parent, String child) {
		super(parent, child);
		setContext(JCEAndroidProvider.getInstance(null).getContext());
		parsePath();
	}

	private void setContext(Context context) {
		this.context = context;
	}
	
	// Splits "<prefix>:/<preferences name>[/<key>]" into preferences name and key
	private void parsePath() {
		
		int start, end;
		String path = getPath();
		
		String sep = File.separator;
		start = path.indexOf(":" + sep);
		if (start == -1) {
			throw new IllegalArgumentException("invalid preferences name: " + path);
		}
		// Trace for "preferences:/keys/store": the colon is at 11, so start becomes 12 (the
		// separator) and end is 17, giving name "keys" and key "store". For "preferences:/keys",
		// end equals start, so the name is "keys" and key stays null. Deeper paths keep inner
		// separators in the name: "preferences:/a/b/c" gives name "a/b" and key "c".
		start++;
		end = path.lastIndexOf(sep);
		if (start == end) {
			start++;
			preferencesName = path.substring(start);
		}
		else {
			start++;
			preferencesName = path.substring(start, end);
			start = end + 1;
			key = path.substring(start);
		}
	}
	
	Context getContext() {
		return context;
	}
	
	String getKey() {
		return key;
	}

	/**
	 * Readable and writable only mean that the path names a key, not that the entry exists.
	 */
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

	String getPreferencesName() {
		return preferencesName;
	}
	
	@Override
	public boolean delete() {
		
		if (!exists()) {
			return false;
		}
		// An entry removes its single key, while a directory clears every key of the set. apply()
		// updates memory and writes to disk asynchronously, so true is returned without waiting
		// for storage.
		SharedPreferences preferences = getContext().getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		if (isFile()) {
			editor.remove(getKey());
		}
		else {
			editor.clear();
		}
		editor.apply();
		return true;
	}

	@Override
	public void deleteOnExit() {

		throw new UnsupportedOperationException();
	}

	@Override
	public boolean exists() {
		
		// Without a Context nothing exists; an entry exists when its key is stored, and a
		// directory exists when the set holds at least one key.
		if (getContext() == null) {
			return false;
		}
		SharedPreferences preferences = getContext().getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
		if (isFile()) {
			return preferences.contains(getKey());
		}
		return !preferences.getAll().isEmpty();
	}

	@Override
	public boolean isDirectory() {

		return getKey() == null;
	}

	@Override
	public boolean isFile() {

		return getKey() != null;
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
		
		// Length is the decoded byte count, not the Base64 text length, so a stored "AAEC" reports
		// 3; read failures report 0.
		if (isFile() && exists()) {
			int length;
			try {
				length = new PreferencesFileInputStream(this).available();
			} 
			catch (IOException e) {
				return 0;
			}
			return length;
		}
		return 0;
	}

	@Override
	public String[] list() {
		
		// Returns the set's key names, skipping null keys; for an entry path or a missing Context
		// it returns null, as File.list does for non-directories.
		if (isDirectory() && getContext() != null) {
			SharedPreferences preferences = getContext().getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
			Set<String> keys = preferences.getAll().keySet();
			Vector<String> v = new Vector<String>();
			for (final String key : keys) {
				if (key != null) {
					v.add(key);
				}
			}
			return v.toArray(new String[v.size()]);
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

	@Override
	public boolean mkdir() {

		// Creates nothing, since a preferences set appears once a key is written; reporting
		// success lets directory-creating callers proceed.
		return true;
	}

	@Override
	public boolean mkdirs() {

		return true;
	}

	@Override
	public boolean renameTo(File dest) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean setLastModified(long time) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean setReadOnly() {
		throw new UnsupportedOperationException();
	}
}
