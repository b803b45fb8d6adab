package ru.daltevan.crypto.rand;

/**
 * Auxiliary class intended to work with native TRNG library 
 */
public class TrueRandomNumberGenerator {

	/**
	 * Generates true random number
	 * 
	 * @param b buffer to write the number
	 * @return generating result
	 */
	public native boolean nextBytes(byte[] b);

	/**
	 * Returns TRNG library availability status
	 *  
	 * @return true if TRNG is available, otherwise false
	 */
	public native boolean available();

}
