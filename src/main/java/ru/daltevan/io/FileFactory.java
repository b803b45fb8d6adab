/*
 * Chooses between PreferencesFile and plain java.io.File: a PreferencesFile parent, or a path
 * string accepted by isSharedPreferences, yields a PreferencesFile; anything else yields a regular
 * File.
 */
package ru.daltevan.io;

import java.io.File;

public class FileFactory {

	public static File getInstance(File parent, String child) {
		if (parent instanceof PreferencesFile) {
			return new PreferencesFile(parent, child);
		}
		return new File(parent, child);
	}
	
	public static File getInstance(String pathname) {
		if (isSharedPreferences(pathname)) {
			return new PreferencesFile(pathname);
		}
		return new File(pathname);
	}

	public static File getInstance(String parent, String child) {
		if (isSharedPreferences(parent)) {
			return new PreferencesFile(parent, child);
		}
		return new File(parent, child);
	}
	
	/**
	 * Case-insensitive test, so "Preferences:/keys" qualifies while "preferences/keys" lacks the
	 * colon and does not; a null pathname throws NullPointerException.
	 */
	public static boolean isSharedPreferences(String pathname) {
		
		pathname = pathname.toLowerCase();
		return pathname.startsWith("preferences") && pathname.indexOf(':') != -1;
	}
	
	public static boolean isToken(String pathname) {
		return false;
	}
}
