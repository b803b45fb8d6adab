package ru.daltevan.authkey_obfuscated;

/**
 * Declares no members; any type may implement it.
 */
public interface Marker {
}
