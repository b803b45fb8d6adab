package ru.daltevan.authkey_obfuscated

import ru.daltevan.authkey.AuthKeyException
import ru.daltevan.authkey.logger.LogLevel

internal class CacheDataImpl(
    private val sharedDatabaseStorage: DatabaseProvider,
    private val logger: AuthKeyLogger,
): Marker {

    @Throws(AuthKeyException.StorageError::class)
    override fun getKeyStoreState(): String? {
        logger.log(LogLevel.DEBUG, "CacheDataImpl, getKeyStoreStateParameter")

        // Any failure, including the cast, is rethrown as StorageError carrying only the message.
        return try {
            sharedDatabaseStorage.withDatabase { database ->
                val stateQueries = (database as AuthKeyDatabase).stateQueries
                // Returns null when no state row exists.
                SelectParamQuery(queries = stateQueries, mapper = KeyStoreStateRowMapper).executeAsOneOrNull()
            }
        } catch (e: Exception) {
            logger.log(LogLevel.WARNING, "Database error during getting state")

            throw AuthKeyException.StorageError(reason = e.message)
        }
    }
}
