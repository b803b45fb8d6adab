/*
 * Configures a Koin application from an AuthKeyDriver: maps the driver's log level onto Koin's,
 * installs the Android logger and context, then loads a module built by AuthKeyModule.
 */
package ru.daltevan.authkey_obfuscated

import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.KoinApplication
import org.koin.core.logger.Level
import org.koin.dsl.module

import ru.daltevan.authkey.driver.AuthKeyDriver
import ru.daltevan.authkey.logger.LogLevel

internal class KoinSetup(
    private val driver: AuthKeyDriver,
) : Function1<KoinApplication, Unit> {
    override fun invoke(koin: KoinApplication) {
        // Each LogLevel maps to the Koin level of the same name, e.g. WARNING to Level.WARNING;
        // with no else branch, a LogLevel value lacking a branch stops this from compiling.
        val currentLevel = when (driver.logLevel) {
            LogLevel.DEBUG -> Level.DEBUG
            LogLevel.INFO -> Level.INFO
            LogLevel.WARNING -> Level.WARNING
            LogLevel.ERROR -> Level.ERROR
            LogLevel.NONE -> Level.NONE
        }
        koin.androidLogger(currentLevel)
        koin.androidContext(driver.context)
        val coreModule = module(moduleDeclaration = AuthKeyModule(driver))
        koin.modules(coreModule)
    }
}
