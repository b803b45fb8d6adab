/*
 * Sends library messages to Android Log under the "[AuthKey]" tag, dropping those whose level
 * compares below the threshold given at construction.
 */
package ru.daltevan.authkey_obfuscated

import android.util.Log

import ru.daltevan.authkey.logger.LogLevel

internal class AuthKeyLogger(private val logLevel: LogLevel) {
    fun logInvalidKey() {
        log(LogLevel.ERROR, "Only ClientKey instance, got from KeyStore is valid")
    }

    fun log(lvl: LogLevel, msg: String) {
        if (logLevel <= lvl)
            when (lvl) {
                LogLevel.DEBUG -> Log.d("[AuthKey]", msg)
                LogLevel.INFO -> Log.i("[AuthKey]", msg)
                LogLevel.WARNING -> Log.w("[AuthKey]", msg)
                else -> Log.e("[AuthKey]", msg)
            }
    }
}
