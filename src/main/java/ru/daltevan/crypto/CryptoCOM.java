/*
 * Supplies a fixed display string naming the signing tool through a static getter.
 */
package ru.daltevan.crypto;

public class CryptoCOM {
    public static String getSubjectSignTool() {
        return "СКЗИ \"Signal-COM JCP 3.1\"";
    }
}
