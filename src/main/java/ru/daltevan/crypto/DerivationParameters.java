package ru.daltevan.crypto;

/**
 * Parameters for key/byte stream derivation classes
 */
public interface DerivationParameters
{
}
