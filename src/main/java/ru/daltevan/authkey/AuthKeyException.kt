package ru.daltevan.authkey

import ru.daltevan.authkey_obfuscated.formatDetail

/**
 * Exceptions that indicates problems with correct API calls of AuthKey.
 */
public sealed class AuthKeyException(message: String) : Exception(message) {
    /**
     * Thrown when AuthKey is used before [ru.daltevan.authkey.AuthKey.initialize] was called.
     */
    public class AuthKeyNotInitialized(extended: String? = null) : AuthKeyException(
        "AuthKey wasn't initialized, call AuthKey.initialize() first${extended.formatDetail()}",
    )

    /**
     * Thrown when there is no saved key with the requested clientKeyId.
     */
    public class KeyNotExists(extended: String? = null) : AuthKeyException(
        "There is no saved key with such clientKeyId${extended.formatDetail()}",
    )

    /**
     * Thrown when a ClientKey object wasn't obtained directly from KeyStore.getClientKey.
     */
    public class ClientKeyObjectInvalid(extended: String? = null) : AuthKeyException(
        "ClientKey object must be directly extracted from KeyStore.getClientKey${extended.formatDetail()}",
    )

    /**
     * Thrown when a storage operation fails.
     */
    public class StorageError(extended: String? = null) : AuthKeyException(
        "Error during storage operations${extended.formatDetail()}",
    )

    /**
     * Thrown when a cryptographic operation fails. Like every subclass here, its message is fixed
     * text followed by formatDetail applied to extended, and formatDetail is also called when
     * extended is null. Because AuthKeyException is sealed, this class belongs to a closed set, so
     * a when over AuthKeyException must handle it to be exhaustive.
     */
    public class InternalCryptographicError(extended: String? = null) : AuthKeyException(
        "Error during cryptographic operations${extended.formatDetail()}",
    )

    /**
     * Thrown when the signing operation fails.
     */
    public class SigningProcessError(extended: String? = null) : AuthKeyException(
        "Error during signing operation${extended.formatDetail()}",
    )

    /**
     * Thrown when there's an attempt to save a key while a key with such clientKeyId is already saved.
     *
     * Key duplication is forbidden and requires sole id for each individual key.
     *
     * Delete saved key first or change clientKeyId.
     */
    public class SavingExistingKeyError(extended: String? = null) : AuthKeyException(
        "There is already saved key with such clientKeyId, key duplicating is not allowed${extended.formatDetail()}",
    )

    /**
     * Thrown when the ServerNonce size is incorrect: it must be at least 4 bytes or null.
     */
    public class ServerNonceSizeIncorrect(extended: String? = null) : AuthKeyException(
        "ServerNonce size is incorrect, must be at lest 4 bytes as of RFC 2985 or null${extended.formatDetail()}",
    )

    /**
     * Thrown when the password provided to the [KeyStore] is too short.
     *
     * Minimum password size is 6 characters.
     */
    public class KeyStorePasswordSizeInsufficient(extended: String? = null) : AuthKeyException(
        "KeyStore requires password with at least 6 characters${extended.formatDetail()}",
    )

    /**
     * Thrown when the [KeyStore] is used before [KeyStore.create] was called.
     */
    public class KeyStoreIsNotCreated(extended: String? = null) : AuthKeyException(
        "KeyStore wasn't created, call KeyStore.create() first${extended.formatDetail()}",
    )

    /**
     * Thrown when there's an attempt to call [KeyStore.open] when [KeyStore] is already opened
     */
    public class KeyStoreAlreadyOpen(extended: String? = null) : AuthKeyException(
        "KeyStore was already open, call KeyStore.close() first${extended.formatDetail()}",
    )

    /**
     * Thrown when there's an attempt to call [KeyStore.create] when [KeyStore] was already created
     */
    public class KeyStoreAlreadyCreated(extended: String? = null) : AuthKeyException(
        "KeyStore was already created, call KeyStore.erase() if you need to reset store and password${extended.formatDetail()}",
    )

    /**
     * Thrown when the [KeyStore] is used without prior [KeyStore.open]
     */
    public class KeyStoreIsClosed(extended: String? = null) : AuthKeyException(
        "KeyStore wasn't opened, call KeyStore.open() first${extended.formatDetail()}",
    )

    /**
     * Thrown when a PSK is incorrect or can't be parsed.
     */
    public class PSKParsingError(extended: String? = null) : AuthKeyException(
        "PSK was incorrect or error occurred during parsing${extended.formatDetail()}",
    )

    /**
     * Thrown when a device fingerprint is neither a 64 symbols hex-string nor empty.
     *
     * Acceptable device fingerprints are:
     * 100f5c6b6c15109d99c9fd29c503f41c01ac8105fb5650fdc1ab3da5c386696d
     * "" - empty string
     */
    public class DeviceFingerprintIncorrect(extended: String? = null) : AuthKeyException(
        "DeviceFingerprint is incorrect, it must be hex formatted string with size of 256 bit (64 symbols hex-string) or empty${extended.formatDetail()}",
    )

    /**
     * Thrown when the supplied password is rejected. The message is "Password is incorrect"
     * followed by formatDetail of extended. Since extended defaults to null, callers can throw it
     * without any detail. It is a separate case from PasswordNotProvided, which covers a missing
     * password rather than a wrong one.
     */
    public class PasswordIncorrect(extended: String? = null) : AuthKeyException(
        "Password is incorrect${extended.formatDetail()}",
    )

    /**
     * Its message covers a PSK that was encrypted but supplied without a password. A password that
     * is given but wrong is reported by PasswordIncorrect instead, so callers can tell the two
     * cases apart by type alone.
     */
    public class PasswordNotProvided(extended: String? = null) : AuthKeyException(
        "PSK was encrypted, but password not provided${extended.formatDetail()}"
    )
}
