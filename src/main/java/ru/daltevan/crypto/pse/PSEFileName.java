/*
 * Maps each PSE part to a file name, using the token table when FileFactory.isToken(path) is true
 * and the default names otherwise.
 */
package ru.daltevan.crypto.pse;

import ru.daltevan.io.FileFactory;

public class PSEFileName {
    private static final String[] defaultNames = {
            "mk.db3",
            "masks.db3",
            "kek.opq",
            "rand.opq"};

    private static final String[] tokenNames = {
            "a001",
            "b001",
            "c001",
            "d001"};

    /**
     * shift indexes both tables in the same order: 0 mkey, 1 masks, 2 kek, 3 rand.
     */
    private static String getFileName(String path, int shift) {
        return (!FileFactory.isToken(path)
                ? defaultNames[shift]
                : tokenNames[shift]);
    }

    public static String getKekName(String path) {
        return getFileName(path, 2);
    }

    public static String getMaskName(String path) {
        return getFileName(path, 1);
    }

    public static String getMkeyName(String path) {
        return getFileName(path, 0);
    }

    public static String getRandName(String path) {
        return getFileName(path, 3);
    }
}
