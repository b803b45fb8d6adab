package ru.daltevan.authkey_obfuscated

import app.cash.sqldelight.db.SqlCursor

/**
 * Reads paramValue, the only column of SelectParamQuery.
 */
internal object KeyStoreStateRowMapper : (SqlCursor) -> String {
    override fun invoke(cursor: SqlCursor): String = cursor.getString(0)!!
}

/**
 * Reads paramValue, the only column of SignIncrementQuery.
 */
internal object SignIncrementRowMapper : (SqlCursor) -> Long {
    override fun invoke(cursor: SqlCursor): Long = cursor.getLong(0)!!
}
