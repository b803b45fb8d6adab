/*
 * Checked exception for failures in CMS processing, built from a message, a cause, or both.
 */
package ru.daltevan.cms;

/**
 * Error during processing CMS data
 */
public class CMSInternalException extends Exception {

	public CMSInternalException(String msg) {
		super(msg);
	}

	public CMSInternalException(String msg, Exception e) {
		super(msg, e);
	}

	public CMSInternalException(Exception e) {
		super(e);
	}
}
