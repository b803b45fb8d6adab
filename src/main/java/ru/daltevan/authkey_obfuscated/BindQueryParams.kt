/*
 * Binds the query's paramName as a string to statement parameter 0; no other parameter is bound.
 */
package ru.daltevan.authkey_obfuscated

import app.cash.sqldelight.db.SqlPreparedStatement

internal class BindQueryParams(
    private val params: SignIncrementQuery,
) : Function1<SqlPreparedStatement, Unit> {
    override fun invoke(statement: SqlPreparedStatement) {
        statement.bindString(0, params.paramName)
    }
}
