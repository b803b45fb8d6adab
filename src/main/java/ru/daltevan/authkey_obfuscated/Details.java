/*
 * Formats an optional detail as a suffix: ": detail", or "." when null.
 */
package ru.daltevan.authkey_obfuscated;

public abstract class Details {
    public static final String formatDetail(String detail) {
        return detail == null ? "." : ": ".concat(detail);
    }
}
