/*
 * Runs a one-parameter SELECT on the Key table for one clientKeyId, mapping each row with the
 * given mapper. Listeners register on the driver under the table name "Key", so they are notified
 * when that table changes.
 */
package ru.daltevan.authkey_obfuscated

import app.cash.sqldelight.Query
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor

/**
 * Запрос по получения записи ключа по clientKeyId
 */
internal class SelectKeyByIdQuery<out T : Any>(
    private val keyQueries: KeyQueries,
    val clientKeyId: String,
    mapper: (SqlCursor) -> T
) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
        keyQueries.sqlDriver.addListener("Key", listener = listener)
    }

    override fun removeListener(listener: Listener) {
        keyQueries.sqlDriver.removeListener("Key", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
        return keyQueries.sqlDriver.executeQuery(
            -1726477057,
            """SELECT * FROM Key WHERE clientKeyId = ?""",
            mapper,
            1
        ) {
            // Binder indexes start at 0; index 0 fills the single ? placeholder, matching the
            // parameter count of 1.
            bindString(0, clientKeyId)
        }
    }

    override fun toString(): String = "KeysList.sq:selectKeyById"
}
