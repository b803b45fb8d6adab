/*
 * Builds a by-id select on the Key table whose rows pass through KeyCursorMapper into
 * CacheDataImpl.mapKeyFromDB; the database must be an AuthKeyDatabaseImpl.
 */
package ru.daltevan.authkey_obfuscated

import app.cash.sqldelight.Query

internal class KeyByIdQueryFactory(
    private val clientKeyId: String,
    private val keyMapper: CacheDataImpl,
) : Function1<Database, Query<Any>> {
    override fun invoke(database: Database): Query<Any> =
        SelectKeyByIdQuery(
            (database as AuthKeyDatabaseImpl).keyQueries,
            clientKeyId,
            KeyCursorMapper(KeyMapperReference(keyMapper)),
        )
}
