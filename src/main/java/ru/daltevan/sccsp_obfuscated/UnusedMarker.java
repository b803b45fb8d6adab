/*
 * Declares no members; only Java's implicit no-argument constructor exists.
 */
package ru.daltevan.sccsp_obfuscated;

public class UnusedMarker
{
}
