/*
 * PasswordManager whose password lookup returns null for any file name.
 */
package ru.daltevan.io;

import ru.daltevan.crypto.PasswordManager;

public class TokenPIN extends PasswordManager {

	@Override
	public char[] getPassword(String filename) {

		return null;
	}
}
