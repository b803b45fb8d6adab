package ru.daltevan.crypto.cms;

/**
 * An exception class which indicates 
 * that the device fingerprint is required for successful recipient verification.
 */
public class CMSDeviceFingerprintRequiredException extends CMSException 
{
	/**
	 * Being a CMSException subtype, it is also caught by existing catch blocks for CMSException.
	 */
	public CMSDeviceFingerprintRequiredException(String message) {
		super(message);
	}
}
