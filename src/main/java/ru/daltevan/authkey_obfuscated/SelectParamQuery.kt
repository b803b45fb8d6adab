/*
 * Reads the value stored under the fixed parameter name from the ParamString table as an
 * SQLDelight query and maps rows through the supplied mapper. Listeners are registered on the
 * ParamString table, so observers are notified when that table changes.
 */
package ru.daltevan.authkey_obfuscated

import app.cash.sqldelight.Query
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor

internal class SelectParamQuery(val database: ParamStringQueries, mapper: KeyStoreStateRowMapper) : Query<String>(mapper) {

    val paramName: String = "keystore_state"

    override fun addListener(listener: Query.Listener) = ParamStringQueries.driverOf(database).addListener(
        "ParamString",
        listener = listener
    )

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
        // The fixed identifier lets the driver reuse the prepared statement across runs, and the
        // count of one matches the single placeholder.
        return ParamStringQueries.driverOf(database).executeQuery(
            identifier = 1837061352,
            sql = "SELECT paramValue FROM ParamString WHERE paramName = ?",
            mapper = mapper,
            parameters = 1,
            binders = ParamNameBinder(this@SelectParamQuery)
        )
    }

    override fun removeListener(listener: Query.Listener) = ParamStringQueries.driverOf(database).removeListener(
        "ParamString",
        listener = listener
    )

    override fun toString(): String = "ParamString.sq:selectParametr"
}
