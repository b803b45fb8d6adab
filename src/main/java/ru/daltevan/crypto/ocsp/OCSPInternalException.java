package ru.daltevan.crypto.ocsp;

/**
 * Error during processing OCSP data
 */
public class OCSPInternalException extends Exception {

	Exception underlying;
	
	public OCSPInternalException(String msg) {
		super(msg);
	}
	
	/**
	 * The cause is kept only in this field and is not passed to super, so getCause() returns null.
	 */
	public OCSPInternalException(String msg,Exception e) {
		super(msg);
		underlying=e;
	}
	
	/**
	 * @return Underlying exception (if any)
	 */
	public Exception getUnderlyingException() {
		return underlying;
	}
}
