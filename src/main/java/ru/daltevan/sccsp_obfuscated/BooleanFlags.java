package ru.daltevan.sccsp_obfuscated;

/**
 * Shared boxed true; Boolean.valueOf returns the cached Boolean.TRUE instance.
 */
public final class BooleanFlags {
    /**
     * The True value of boolean type
     */
    public static final Boolean TRUE_VALUE = Boolean.valueOf (true);
}
