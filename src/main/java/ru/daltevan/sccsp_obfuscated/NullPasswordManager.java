package ru.daltevan.sccsp_obfuscated;

import ru.daltevan.crypto.PasswordManager;

/**
* A password manager that never supplies a password.
*/
public class NullPasswordManager extends PasswordManager {
    @Override
    public char[] getPassword(String s) {
        // Callers get null rather than an empty array and must handle null.
        return null;
    }
}
