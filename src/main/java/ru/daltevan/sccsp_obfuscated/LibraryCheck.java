package ru.daltevan.sccsp_obfuscated;

import ru.daltevan.crypto.SelfTest;

/**
 * Checks that the library's cryptography works before it is used: the self-tests of the GOST
 * implementations run once, on the first call. A failure is remembered, so every later call
 * fails the same way.
 */
public final class LibraryCheck
{
    private static boolean passed;
    private static RuntimeException failure;

    private LibraryCheck()
    {
    }

    public static synchronized void run()
    {
        if (passed)
        {
            return;
        }
        if (failure == null)
        {
            try
            {
                SelfTest.testCrypto();
                passed = true;
                return;
            }
            catch (RuntimeException e)
            {
                failure = e;
            }
        }
        throw new IllegalStateException("library self-test failed", failure);
    }
}
