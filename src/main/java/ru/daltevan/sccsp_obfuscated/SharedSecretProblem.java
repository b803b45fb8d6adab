/*
 * SharedSecretException subtype carrying only a message, handed unchanged to the superclass.
 */
package ru.daltevan.sccsp_obfuscated;

import ru.daltevan.crypto.pse.util.SharedSecretException;

public class SharedSecretProblem extends SharedSecretException
{
    public SharedSecretProblem(final String message)
    {
        super(message);
    }
}
