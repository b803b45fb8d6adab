/*
 * Binds the fixed parameter name as the first argument of an SQLDelight prepared statement, for
 * queries keyed by that name.
 */
package ru.daltevan.authkey_obfuscated

import app.cash.sqldelight.db.SqlPreparedStatement

@Suppress("SpellCheckingInspection")
class BindParamName: Function1<SqlPreparedStatement, Unit> {

    val paramName: String = "keystore_state"

    override operator fun invoke(statement: SqlPreparedStatement) {
        statement.bindString(0, paramName)
    }
}
