package ru.daltevan.crypto;

/**
 * All parameter classes implement this.
 */
public interface CipherParameters
{
}
