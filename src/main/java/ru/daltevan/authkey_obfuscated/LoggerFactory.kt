/*
 * Koin definition that ignores scope and parameters and builds an AuthKeyLogger at the driver's
 * log level on each call.
 */
package ru.daltevan.authkey_obfuscated

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import ru.daltevan.authkey.driver.AuthKeyDriver

internal class LoggerFactory(private val driver: AuthKeyDriver) : (Scope, ParametersHolder) -> AuthKeyLogger {
    override fun invoke(scope: Scope, parameters: ParametersHolder) = AuthKeyLogger(driver.logLevel)
}
