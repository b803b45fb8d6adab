/*
 * Binds the client key id as a string to parameter index 0, the only parameter bound.
 */
package ru.daltevan.authkey_obfuscated

import app.cash.sqldelight.db.SqlPreparedStatement

internal class BindClientKeyId(
    private val clientKeyId: String,
) : Function1<SqlPreparedStatement, Unit> {
    override fun invoke(statement: SqlPreparedStatement) {
        statement.bindString(0, clientKeyId)
    }
}
