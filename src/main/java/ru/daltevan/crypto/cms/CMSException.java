/*
 * Base checked exception for this package, carrying a message, a wrapped cause, or both.
 */
package ru.daltevan.crypto.cms;

/**
 * Super class for all CMS exceptions.
*/

public class CMSException extends Exception 
{
	public CMSException(Exception innerException) {
		super(innerException);
	}

	public CMSException(String message) {
		super(message);
	}
	
	public CMSException(String message, Exception innerException) {
		super(message, innerException);
	}
					
}
