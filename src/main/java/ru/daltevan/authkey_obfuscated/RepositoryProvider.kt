package ru.daltevan.authkey_obfuscated

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Requires an AuthKeyLogger to be declared, as AuthKeyModule does.
 */
internal object RepositoryProvider : Function2<Scope, ParametersHolder, CmsCodec> {
    override fun invoke(p1: Scope, p2: ParametersHolder): CmsCodec =
        CmsCodec(p1.get<AuthKeyLogger>())
}
