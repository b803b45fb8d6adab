package ru.daltevan.authkey_obfuscated

import app.cash.sqldelight.db.SqlPreparedStatement

internal class KeyInsertBinder(
    private val notBeforeTime: Long,
    private val notAfterTime: Long,
    private val clientId: String,
    private val clientKeyId: String,
    private val clientKeyValue: ByteArray
) : (SqlPreparedStatement) -> Unit {

    /**
     * Indexes follow the insert columns: clientKeyId, clientId, value, notBefore, notAfter. This
     * differs from the constructor order.
     */
    override fun invoke(stmt: SqlPreparedStatement) {
        stmt.bindString(0, clientKeyId)
        stmt.bindString(1, clientId)
        stmt.bindBytes(2, clientKeyValue)
        stmt.bindLong(3, notBeforeTime)
        stmt.bindLong(4, notAfterTime)
    }
}
