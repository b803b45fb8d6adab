/*
 * Runs the caller's setup block first, then loads the core, cache and storage modules from
 * AuthKeyKoin onto the same application.
 */
package ru.daltevan.authkey_obfuscated

import org.koin.core.KoinApplication

internal class KoinAppBuilder(
    private val block: KoinApplication.() -> Unit,
) : Function1<KoinApplication, Unit> {
    override fun invoke(koin: KoinApplication) {
        koin.block()
        koin.modules(AuthKeyKoin.coreModule, AuthKeyKoin.cacheModule, AuthKeyKoin.storageModule)
    }
}
