/*
 * Carries the options for building authenticated data: four include flags, an optional sequence
 * number and two optional byte arrays. Equality and hashing are written by hand because the
 * generated data-class versions compare arrays by reference.
 */
package ru.daltevan.authkey_obfuscated

internal data class AuthenticatedDataParams(
    val isClientIdInclude: Boolean,
    val isClientKeyIdInclude: Boolean,
    val isSigningTimeInclude: Boolean,
    val isCmsAlgorithmProtectionInclude: Boolean,
    val sequenceNumber: Long?,
    val deviceFingerprint: ByteArray?,
    val serverNonceValue: ByteArray?
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AuthenticatedDataParams

        if (isClientIdInclude != other.isClientIdInclude) return false
        if (isClientKeyIdInclude != other.isClientKeyIdInclude) return false
        if (isSigningTimeInclude != other.isSigningTimeInclude) return false
        if (isCmsAlgorithmProtectionInclude != other.isCmsAlgorithmProtectionInclude) return false
        if (sequenceNumber != other.sequenceNumber) return false
        // contentEquals compares bytes and treats two null arrays as equal, so copies of the same
        // fingerprint held in separate arrays match.
        if (!deviceFingerprint.contentEquals(other.deviceFingerprint)) return false
        return serverNonceValue.contentEquals(other.serverNonceValue)
    }

    override fun hashCode(): Int {
        var result = isClientIdInclude.hashCode()
        result = 31 * result + isClientKeyIdInclude.hashCode()
        result = 31 * result + isSigningTimeInclude.hashCode()
        result = 31 * result + isCmsAlgorithmProtectionInclude.hashCode()
        // Null fields hash to 0, as contentHashCode also does for a null array, which keeps
        // hashCode consistent with equals.
        result = 31 * result + (sequenceNumber?.hashCode() ?: 0)
        result = 31 * result + deviceFingerprint.contentHashCode()
        result = 31 * result + serverNonceValue.contentHashCode()
        return result
    }
}
