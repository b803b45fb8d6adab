/*
 * Another SharedSecretException subtype whose constructor just passes the message upward.
 */
package ru.daltevan.sccsp_obfuscated;

import ru.daltevan.crypto.pse.util.SharedSecretException;

public class SharedSecretFailure extends SharedSecretException
{
    public SharedSecretFailure(final String message)
    {
        super(message);
    }
}
