/*
 * Binds the clientKeyId of a SelectKeyByIdQuery at parameter index 0 of a prepared statement.
 */
package ru.daltevan.authkey_obfuscated

import app.cash.sqldelight.db.SqlPreparedStatement

internal class KeyQueryBinder(
    private val query: SelectKeyByIdQuery<*>,
) : Function1<SqlPreparedStatement, Unit> {
    override fun invoke(statement: SqlPreparedStatement) {
        statement.bindString(0, query.clientKeyId)
    }
}
