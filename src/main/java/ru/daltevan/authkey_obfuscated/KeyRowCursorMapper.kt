/*
 * Feeds columns 0 to 4 of a Key row, unchanged and in order, to KeyRowMapperReference; a null
 * column throws NullPointerException.
 */
package ru.daltevan.authkey_obfuscated

import app.cash.sqldelight.db.SqlCursor

internal class KeyRowCursorMapper(
    private val mapper: KeyRowMapperReference,
) : Function1<SqlCursor, ClientKeyWithValue> {
    override fun invoke(cursor: SqlCursor): ClientKeyWithValue = mapper(
        cursor.getString(0)!!,
        cursor.getString(1)!!,
        cursor.getBytes(2)!!,
        cursor.getLong(3)!!,
        cursor.getLong(4)!!,
    )
}
