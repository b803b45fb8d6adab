/*
 * Runs a SQLDelight query asking whether Key holds a row for one clientKeyId; the mapper receives
 * a single row whose is_present column is 1 or 0. Listeners attach to the "Key" table, so writes
 * that notify that table re-run it.
 */
package ru.daltevan.authkey_obfuscated

import app.cash.sqldelight.Query
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor

internal class CheckKeyExistsQuery<out T : Any>(
    private val database: KeyQueries,
    internal val clientKeyId: String,
    mapper: ((SqlCursor) -> T),
) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
        database.sqlDriver.addListener("Key", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
        database.sqlDriver.removeListener("Key", listener = listener)
    }

    /**
     * The identifier lets the driver cache the prepared statement.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = database.sqlDriver.executeQuery(
        identifier = -1942809253,
        sql = """SELECT EXISTS(SELECT 1 FROM Key WHERE clientKeyId = ?) AS is_present""",
        mapper = mapper,
        parameters = 1,
        binders = {
            bindString(0, clientKeyId)
        }
    )

    override fun toString(): String = "KeysList.sq:checkKeyExistsById"
}
