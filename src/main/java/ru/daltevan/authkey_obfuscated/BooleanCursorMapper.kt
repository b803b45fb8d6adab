/*
 * Maps a row's first column to a Boolean; a NULL value throws.
 */
package ru.daltevan.authkey_obfuscated

import app.cash.sqldelight.db.SqlCursor

internal object BooleanCursorMapper : (SqlCursor) -> Boolean {
    override fun invoke(cursor: SqlCursor): Boolean = cursor.getBoolean(0)!!
}
