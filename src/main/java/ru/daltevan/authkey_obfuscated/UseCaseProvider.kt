package ru.daltevan.authkey_obfuscated

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * CacheData, CmsCodec and AuthKeyLogger must all be declared in the loaded modules, or resolution
 * fails here.
 */
internal object UseCaseProvider : Function2<Scope, ParametersHolder, ClientKeyRepository> {
    override fun invoke(scope: Scope, params: ParametersHolder): ClientKeyRepository =
        ClientKeyRepository(
            scope.get<CacheData>(),
            scope.get<CmsCodec>(),
            scope.get<AuthKeyLogger>(),
        )
}
