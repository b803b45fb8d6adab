/*
 * Registers two singletons in the given Koin module: an AuthKeyLogger made by LoggerFactory from
 * the driver, and a ContextHolder from ContextBinder.
 */
package ru.daltevan.authkey_obfuscated

import org.koin.core.module.Module

import ru.daltevan.authkey.driver.AuthKeyDriver

internal class AuthKeyModule(
    private val driver: AuthKeyDriver,
) : Function1<Module, Unit> {
    override fun invoke(innerModule: Module) {
        with(innerModule) {
            single<AuthKeyLogger>(definition = LoggerFactory(driver))

            single<ContextHolder>(definition = ContextBinder)
        }
    }
}
