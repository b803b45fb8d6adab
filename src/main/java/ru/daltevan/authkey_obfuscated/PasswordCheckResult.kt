package ru.daltevan.authkey_obfuscated

/**
 * Result of checking a password against the stored key store state.
 */
internal enum class PasswordCheckResult {
    CORRECT,
    INCORRECT,
    NOT_SET
}
