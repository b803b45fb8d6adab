/*
 * Declares no members; classes use it only as a shared type.
 */
package ru.daltevan.sccsp_obfuscated;

public interface SharedSecret {
}
