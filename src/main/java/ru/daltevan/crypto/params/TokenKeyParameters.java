/*
 * Private-flagged EC key parameters that identify a key held on a token by user DN, slot and
 * alias, together with the password used to reach it. The password is kept as a private copy that
 * is zeroed when replaced and at finalization. setPassword also runs from the constructor, so a
 * null password leaves the field null.
 */
package ru.daltevan.crypto.params;

import java.util.Arrays;

import ru.daltevan.crypto.ecgost3410.ECDomainParameters;

public class TokenKeyParameters extends ECGOST3410KeyParameters
{
    private char[] password;
    /**
     * -1 means no slot was given. The constructor maps every negative value to it.
     */
    private int slot = -1;
    private String user;
    private String alias;
        
    public TokenKeyParameters(String userDN, int slot, String alias, char[] password, ECDomainParameters params)
    {
        super(true, params);
        this.user = userDN;
        // Normalises any negative slot, for example -5, to -1, so callers only need to test for
        // that single value.
        this.slot = slot < 0 ? -1 : slot;
        this.alias = alias;
        setPassword(password);
    }
    
    // wipes the previous password before storing a copy of the new one
    public void setPassword(char[] password)
    {
        if(this.password != null) {
            Arrays.fill(this.password, (char)0);
            this.password = null;
        }
        if(password != null) {
            // The copy keeps the stored password independent of the caller's array, which the
            // caller may wipe afterwards.
            this.password = password.clone();
        }
    }
    
    public String getAlias()
    {
        return this.alias;
    }
    
    public String getUser()
    {
        return this.user;
    }

    public char[] getPassword()
    {
        // Returns the internal array, not a copy, or null when no password was supplied.
        return this.password;
    }
    
    public int getSlot()
    {
        return this.slot;
    }
    
    @Override
    protected void finalize() throws Throwable
    {
        // Wipes the stored characters before the object is collected.
        if(password != null) {
            Arrays.fill(password, (char)0);
        }
        super.finalize();
    }

}
