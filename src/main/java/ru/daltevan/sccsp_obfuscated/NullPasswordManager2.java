/*
 * PasswordManager that answers every password request with null, whatever name is asked.
 */
package ru.daltevan.sccsp_obfuscated;

import ru.daltevan.crypto.PasswordManager;

public class NullPasswordManager2 extends PasswordManager
{
    @Override
    public char[] getPassword(final String s)
    {
        return null;
    }
}
