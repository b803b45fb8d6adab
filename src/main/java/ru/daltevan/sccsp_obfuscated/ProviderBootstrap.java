package ru.daltevan.sccsp_obfuscated;

import ru.daltevan.crypto.SelfTest;

/**
 * Runs the library's self-tests once per process, before the provider registers any service.
 * A failed test throws and leaves the provider uninstalled.
 */
public final class ProviderBootstrap {
    private static boolean tested;

    public static synchronized void init() {
        if (!tested) {
            SelfTest.testCrypto();
            tested = true;
        }
    }
}
