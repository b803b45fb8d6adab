/*
 * Declares one CmsCodec singleton in the given module, created by RepositoryProvider.
 */
package ru.daltevan.authkey_obfuscated

import org.koin.core.module.Module

internal object RepositoryModule : Function1<Module, Unit> {
    override fun invoke(value: Module) {
        with(value) {
            single<CmsCodec>(definition = RepositoryProvider)
        }
    }
}
