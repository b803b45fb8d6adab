/*
 * Holds the process-wide Koin application for the key store. start builds it under a lock from the
 * platform setup. stop closes the SQLite driver, then the application, then clears the reference.
 * The three modules split core repository wiring, the cache layer and SQLDelight storage.
 * CacheDataImpl and the driver get their dependencies from whatever the application has
 * registered.
 */
package ru.daltevan.authkey_obfuscated

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import org.koin.core.KoinApplication
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import ru.daltevan.authkey.AuthKeyException

object AuthKeyKoin {
    internal var koinApplication: KoinApplication? = null
        private set
    val coreModule = module {
        RepositoryModule(this)
        single<ClientKeyRepository>(definition = UseCaseProvider)
    }

    val cacheModule = module {
        single<CacheData> {
            CacheDataImpl(
                databaseProvider = get(),
                logger = get()
            )
        }
    }

    val storageModule = module {
        single<DatabaseProvider> {
            DatabaseProvider(get())
        }

        // One shared driver per application, opened on the file authkey_storage.db with the
        // context from ContextHolder.
        single<SqlDriver> {
            AndroidSqliteDriver(
                schema = KeySchema,
                context = get<ContextHolder>().context,
                name = "authkey_storage.db"
            )
        }
    }

    fun getKoinApplication(): KoinApplication? = koinApplication

    internal fun start(platformKoinDeclaration: KoinSetup) {
        synchronized(this) {
            koinApplication = koinApplication (
                appDeclaration = KoinAppBuilder(platformKoinDeclaration)
            )
        }
    }

    fun stop() {
        synchronized(this) {
            if (koinApplication != null) {
                val driver = koinApplication?.koin?.scopeRegistry?.rootScope?.get<SqlDriver>()
                    ?: throw AuthKeyException.AuthKeyNotInitialized(null)
                // Closed first, while the root scope can still resolve it.
                driver.close()

                koinApplication?.close()
                koinApplication = null
            }
        }
    }
}
