/*
 * Binds a SelectParamQuery's paramName to the statement's first placeholder, at index 0.
 */
package ru.daltevan.authkey_obfuscated

import app.cash.sqldelight.db.SqlPreparedStatement

internal class ParamNameBinder(
    private val query: SelectParamQuery
) : (SqlPreparedStatement) -> Unit {
    override operator fun invoke(preparedStatement: SqlPreparedStatement) {
        preparedStatement.bindString(
            0,
            query.paramName
        )
    }
}
