/*
 * An OCSPInternalException that also carries an integer failure code; the message-only constructor
 * stores -1 for the case where no code is given.
 */
package ru.daltevan.crypto.ocsp;

public class OCSPValidationException extends OCSPInternalException 
{
    private int failureCode;
    
    public OCSPValidationException(String msg) {
        super(msg);
        failureCode = -1; 
    }
    
    public OCSPValidationException(String msg, int errCode) {
        super(msg);
        failureCode = errCode; 
    }
    
    public int getFailureCode() {
        return failureCode;
    }
    
}
