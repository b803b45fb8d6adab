/*
 * Checked exception that carries only a message, passed to Exception.
 */
package ru.daltevan.sccsp_obfuscated;

public class CipherOperationException extends Exception {

	public CipherOperationException(String message) {
		super(message);
	}

}
