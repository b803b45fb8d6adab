package ru.daltevan.crypto.cms;

/**
 * Identifies the signer of a message: by subject key identifier or by issuer and serial number.
 */
public interface SignerIdentifier {
}
