/*
 * Adds raw key bytes to a client key and extends equality and hashing to compare those bytes by
 * content.
 */
package ru.daltevan.authkey_obfuscated

import ru.daltevan.authkey.ClientKey

class ClientKeyWithValue(
    activeSince: Long,
    activeUntil: Long,
    clientId: String,
    clientKeyId: String,
    val keyValue: ByteArray,
): ClientKey(clientId, clientKeyId, activeSince, activeUntil) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as ClientKeyWithValue

        // Compares array contents rather than references, so separate arrays holding equal bytes
        // still match.
        return keyValue.contentEquals(other.keyValue)
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + keyValue.contentHashCode()
        return result
    }
}
