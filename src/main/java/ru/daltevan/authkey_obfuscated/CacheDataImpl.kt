/*
 * Reads the key store state from the database for the cache layer, logging each call and turning
 * any database failure into a storage error.
 */
package ru.daltevan.authkey_obfuscated

import ru.daltevan.authkey.AuthKeyException
import ru.daltevan.authkey.logger.LogLevel

internal class CacheDataImpl(
    val databaseProvider: DatabaseProvider,
    val logger: AuthKeyLogger,
): CacheData {

    @Throws(AuthKeyException.StorageError::class)
    override fun getKeyStoreState(): String? {
        logger.log(LogLevel.DEBUG, "CacheDataImpl, getKeyStoreStateParameter")

        return try {
            databaseProvider.withDatabase { database ->
                val stateQueries = (database as AuthKeyDatabase).stateQueries
                // Runs inside withDatabase, so the provider supplies the open database; when no
                // row matches, the result is null rather than an exception.
                SelectParamQuery(database = stateQueries, mapper = KeyStoreStateRowMapper).executeAsOneOrNull()
            }
        } catch (e: Exception) {
            logger.log(LogLevel.WARNING, "Database error during getting state")

            // Only the message is carried over, so the original exception and its stack are
            // dropped here.
            throw AuthKeyException.StorageError(e.message)
        }
    }

    /**
     * Row mapper for SELECT * FROM Key, which gives the columns in this order.
     */
    fun mapKeyFromDB(
        clientKeyId: String,
        clientId: String,
        clientKeyValue: ByteArray,
        notBeforeTime: Long,
        notAfterTime: Long
    ): ClientKeyWithValue = ClientKeyWithValue(notBeforeTime, notAfterTime, clientId, clientKeyId, clientKeyValue)
}
