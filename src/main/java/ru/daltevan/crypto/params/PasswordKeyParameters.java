/*
 * Private-flagged EC key parameters that carry a user DN, an alias and a password instead of key
 * material. The password is held as a private copy, zeroed when it is replaced and again at
 * finalization. setPassword and getPassword synchronize on the instance so that a read never sees
 * a half-replaced value.
 */
package ru.daltevan.crypto.params;

import java.util.Arrays;

import ru.daltevan.crypto.ecgost3410.ECDomainParameters;

public class PasswordKeyParameters extends ECGOST3410KeyParameters 
{
    private char[] password;
    private String user;
    private String alias;
        
    public PasswordKeyParameters(String userDN, String alias, char[] password, ECDomainParameters params) {
        super(true, params);
        this.user = userDN;
        this.alias = alias;
        setPassword(password);
    }
    
    // wipes the previous password before storing a copy of the new one
    public synchronized void setPassword(char[] password) {
        if(this.password != null) {
            Arrays.fill(this.password, (char)0);
            this.password = null;
        }
        if(password != null) {
            // Cloning lets the caller wipe its own array without affecting the stored copy. A null
            // argument leaves the password cleared.
            this.password = password.clone();
        }
    }
    
    public String getAlias() {
        return this.alias;
    }
    
    public synchronized char[] getPassword() {
        // Returns the stored array itself, or null if none was set, so clearing it here clears the
        // stored password.
        return this.password;
    }
    
    public String getUser() {
        return this.user;
    }
    
    @Override
    protected void finalize() throws Throwable
    {
        // Zeroes the password when the object is finalized, so the characters do not stay in
        // memory after collection.
        if(password != null) {
            Arrays.fill(password, (char)0);
        }
        super.finalize();
    }

}
