/*
 * Creates a CmsCodec from the AuthKeyLogger resolved in the scope; that logger must be declared,
 * or get throws.
 */
package ru.daltevan.authkey_obfuscated

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object RepositoryProvider : Function2<Scope, ParametersHolder, CmsCodec> {
    override fun invoke(scope: Scope, params: ParametersHolder): CmsCodec =
        CmsCodec(scope.get<AuthKeyLogger>())
}
