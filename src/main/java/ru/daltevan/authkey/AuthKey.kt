package ru.daltevan.authkey

import java.security.Security
import ru.daltevan.authkey.driver.AuthKeyDriver
import ru.daltevan.authkey.logger.LogLevel
import ru.daltevan.authkey_obfuscated.AuthKeyKoin
import ru.daltevan.authkey_obfuscated.AuthKeyLogger
import ru.daltevan.authkey_obfuscated.CmsCodec
import ru.daltevan.authkey_obfuscated.KoinSetup
import ru.daltevan.crypto.provider.JCEAndroidProvider

/**
 * Entry point for AuthKey initialization.
 */
public object AuthKey {
    /**
     * Starts the dependency container and registers the SC security provider if it isn't registered yet.
     *
     * Repeated calls only log and do nothing else.
     */
    @JvmStatic
    public fun initialize(authKeyDriver: AuthKeyDriver) {
        synchronized(this) {
            try {
                // Resolving succeeds only after the container has started, so success marks a
                // repeated call. Any exception falls through to the catch branch, which performs
                // the first-time setup.
                val koinLogger = resolve<AuthKeyLogger>()
                koinLogger.log(LogLevel.INFO, "AuthKey.initialize repeated call")
            } catch (e: Exception) {
                val setup = KoinSetup(authKeyDriver)
                // The container must be started before the logger and codec below are resolved;
                // resolving them earlier would throw.
                AuthKeyKoin.start(setup)

                val koinLogger = resolve<AuthKeyLogger>()
                val codec = resolve<CmsCodec>()
                // getProvider returns null when no provider named "SC" is registered; null is not
                // a JCEAndroidProvider, so the provider is added in that case too.
                val security = Security.getProvider("SC")

                // If the appropriate security provider is already set, do nothing,
                // in another case add our own
                if (security !is JCEAndroidProvider) {
                    Security.removeProvider("SC")
                    Security.addProvider(JCEAndroidProvider.getInstance(null))
                }

                koinLogger.log(LogLevel.INFO, "AuthKey.initialize called first time")
            }
        }
    }

    /**
     * Closes the [KeyStore] and stops the dependency container.
     */
    @JvmStatic
    public fun finish() {
        synchronized(this) {
            try {
                val koinLogger = resolve<AuthKeyLogger>()
                koinLogger.log(LogLevel.INFO, "AuthKey.finish")
                val codec = resolve<CmsCodec>()
                KeyStore.getInstance().close()
            } catch (e: Exception) {
                // Not initialized or nothing to close; the container is stopped anyway
            }
            // Kept outside the try so the container is stopped even when resolving or closing the
            // KeyStore throws.
            AuthKeyKoin.stop()
        }
    }

    /**
     * Check if AuthKey library has already been initialized and its dependencies can be resolved.
     *
     * @see initialize
     */
    @JvmStatic
    public fun isInitialized(): Boolean {
        synchronized(this) {
            try {
                // Any exception from resolving or logging yields false, not only
                // AuthKeyNotInitialized.
                resolve<AuthKeyLogger>().log(LogLevel.DEBUG, "AuthKey.isInitialized")
                return true
            } catch (e: Exception) {
                return false
            }
        }
    }

    /**
     * Resolves a dependency from the running container, throws when AuthKey wasn't initialized.
     */
    private inline fun <reified T : Any> resolve(): T = synchronized(AuthKeyKoin) {
        // A null application or koin means the container is not running, which is reported as
        // AuthKeyNotInitialized.
        AuthKeyKoin.koinApplication?.koin?.get<T>() ?: throw AuthKeyException.AuthKeyNotInitialized()
    }
}
