/*
 * Koin definition that wraps the Android Context resolved from the scope in a ContextHolder; get
 * throws if no Context is declared.
 */
package ru.daltevan.authkey_obfuscated

import android.content.Context

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ContextBinder : Function2<Scope, ParametersHolder, ContextHolder> {
    override fun invoke(scope: Scope, params: ParametersHolder): ContextHolder =
        ContextHolder(scope.get<Context>())
}
