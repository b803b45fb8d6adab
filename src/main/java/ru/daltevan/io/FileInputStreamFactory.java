/*
 * Opens a PreferencesFileInputStream for a PreferencesFile and a FileInputStream for any other
 * File, behind one InputStream type.
 */
package ru.daltevan.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FileInputStreamFactory {

	public static InputStream getInstance(File file) throws FileNotFoundException, IOException {
		if (file instanceof PreferencesFile) {
			return new PreferencesFileInputStream((PreferencesFile) file);
		}
		return new FileInputStream(file);
	}
}
