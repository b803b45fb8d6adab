package ru.daltevan.authkey_obfuscated

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Marker, CmsCodec and AuthKeyLogger must all be declared in the loaded modules, or resolution
 * fails here.
 */
internal object UseCaseProvider : Function2<Scope, ParametersHolder, ClientKeyRepository> {
    override fun invoke(p1: Scope, p2: ParametersHolder): ClientKeyRepository =
        ClientKeyRepository(
            p1.get<Marker>(),
            p1.get<CmsCodec>(),
            p1.get<AuthKeyLogger>(),
        )
}
