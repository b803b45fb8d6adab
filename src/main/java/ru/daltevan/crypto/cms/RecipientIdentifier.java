package ru.daltevan.crypto.cms;

/**
 * Identifies the recipient of a message: by subject key identifier or by issuer and serial number.
 */
public interface RecipientIdentifier {
}
