/*
 * Opens a PreferencesFileOutputStream for a PreferencesFile and a FileOutputStream for any other
 * File, behind one OutputStream type.
 */
package ru.daltevan.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileOutputStreamFactory {

	public static OutputStream getInstance(File file) throws FileNotFoundException, IOException {
		if (file instanceof PreferencesFile) {
			return new PreferencesFileOutputStream((PreferencesFile) file);
		}
		return new FileOutputStream(file);
	}
}
