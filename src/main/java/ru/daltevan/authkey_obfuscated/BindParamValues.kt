/*
 * Binds the fixed parameter name at index 0 and the caller's value at index 1 of a prepared
 * statement, so the SQL placeholders must appear in that order.
 */
package ru.daltevan.authkey_obfuscated

import app.cash.sqldelight.db.SqlPreparedStatement

@Suppress("SpellCheckingInspection")
class BindParamValues(val paramValue: String): (SqlPreparedStatement) -> Unit {

    val paramName: String = "keystore_state"

    override operator fun invoke(statement: SqlPreparedStatement) {
        statement.bindString(0, paramName)
        statement.bindString(1, paramValue)
    }
}
