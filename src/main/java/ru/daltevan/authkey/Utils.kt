/*
 * Hashes a byte array with the GOST R 34.11-2012 256-bit digest and returns the result encoded by
 * CmsCodec.toHex. Before hashing, it resolves the logger and codec from AuthKeyKoin under its
 * lock, so an uninitialised library fails before any hashing starts.
 */
package ru.daltevan.authkey

import java.security.MessageDigest

import kotlin.jvm.JvmStatic

import ru.daltevan.authkey.logger.LogLevel
import ru.daltevan.authkey_obfuscated.AuthKeyKoin
import ru.daltevan.authkey_obfuscated.AuthKeyLogger
import ru.daltevan.authkey_obfuscated.CmsCodec

object Utils {
    @JvmStatic
    fun makeDigest(data: ByteArray): String {
        // Зависимости берутся из Koin; без инициализации библиотеки выбрасывается AuthKeyNotInitialized
        val logger = synchronized(AuthKeyKoin) {
            AuthKeyKoin.koinApplication?.koin?.get<AuthKeyLogger>()
                ?: throw AuthKeyException.AuthKeyNotInitialized()
        }
        synchronized(AuthKeyKoin) {
            AuthKeyKoin.koinApplication?.koin?.get<CmsCodec>()
                ?: throw AuthKeyException.AuthKeyNotInitialized()
        }
        logger.log(LogLevel.DEBUG, "Utils.makeDigest")
        try {
            val messageDigest = MessageDigest.getInstance("GOSTR3411-2012-256")
            return CmsCodec.toHex(messageDigest.digest(data))
        }
        catch (e: Exception) {
            // Any exception from getInstance, digest or toHex, such as no provider for this
            // algorithm name, becomes InternalCryptographicError without its cause.
            throw AuthKeyException.InternalCryptographicError()
        }
    }
}
