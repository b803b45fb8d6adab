/*
 * Returns the all-keys query with rows mapped by mapKeyFromDB on the given CacheDataImpl; requires
 * an AuthKeyDatabaseImpl.
 */
package ru.daltevan.authkey_obfuscated

import app.cash.sqldelight.Query

internal class SelectAllKeysQueryFactory(
    private val keyMapper: CacheDataImpl,
) : Function1<Database, Query<Any>> {
    override fun invoke(database: Database): Query<Any> =
        (database as AuthKeyDatabaseImpl).keyQueries.selectAllKeys(KeyMapperReference(keyMapper))
}
