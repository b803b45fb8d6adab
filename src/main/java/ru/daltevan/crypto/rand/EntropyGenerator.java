/*
 * Contract for entropy sources; the string constants are the tokens that the secure random looks
 * for in its seed text.
 */
package ru.daltevan.crypto.rand;

import java.io.IOException;

public interface EntropyGenerator {

	static final int ENTROPY_SIZE = 32;

	static final String PASSWORD = "Password";

	static final String TRANSIENT = "Transient";

	static final String NON_INTERACTIVE = "NonInteractive";
	
	byte[] getEntropy() throws UnsatisfiedLinkError, IOException;	

	boolean isInited();

}
