/*
 * Holds the SQL for the Key table on top of a SQLDelight TransacterImpl. Each write runs through
 * the driver and then calls notifyQueries with the same identifier and a query-keys object that
 * emits "Key", so listeners of queries keyed on that table are told of the change. Selects return
 * Query objects whose SQL runs only when the query is executed, mapping each row through a cursor
 * mapper.
 */
package ru.daltevan.authkey_obfuscated

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

internal class KeyQueries(
    driver: SqlDriver,
) : TransacterImpl(driver) {
    // Gives the query classes access to the protected driver.
    internal val sqlDriver: SqlDriver
        get() = driver

    fun insertKey(
        notBeforeTime: Long,
        notAfterTime: Long,
        clientKeyId: String,
        clientId: String,
        clientKeyValue: ByteArray,
    ) {
        driver.execute(
            identifier = 874479969,
            sql = """
                |INSERT
                |INTO Key(clientKeyId, clientId, clientKeyValue, notBeforeTime, notAfterTime)
                |VALUES (?,?,?,?,?)
            """.trimMargin(),
            parameters = 5,
            binders = KeyInsertBinder(notBeforeTime, notAfterTime, clientId, clientKeyId, clientKeyValue),
        )
        // Notification follows execute, so listeners hear of the change only after the row is
        // written; if execute throws, none is sent.
        notifyQueries(874479969, InsertKeyQueryKeys)
    }

    fun deleteAllKeys() {
        driver.execute(
            identifier = 1543808468,
            sql = """DELETE FROM Key""",
            parameters = 0,
        )
        // Listeners of selectAllKeys, keyed on "Key", are notified here as after every other
        // write.
        notifyQueries(1543808468, DeleteAllQueryKeys)
    }

    fun deleteKeyById(clientKeyId: String) {
        driver.execute(
            identifier = -830928770,
            sql = """
                |DELETE FROM Key
                |WHERE clientKeyId = ?
            """.trimMargin(),
            parameters = 1,
            binders = BindClientKeyId(clientKeyId),
        )
        notifyQueries(-830928770, DeleteByIdQueryKeys)
    }

    /**
     * Builds a lazy Query whose rows go through KeyCursorMapper, which keeps column order, so
     * column 0 reaches the mapper as its first argument, clientKeyId.
     */
    fun selectAllKeys(mapper: KeyMapperReference): Query<Any> {
        return Query(
            identifier = -1822930589,
            queryKeys = arrayOf("Key"),
            driver = driver,
            fileName = "KeysList.sq",
            label = "selectAllKeys",
            query = "SELECT * FROM Key",
            mapper = KeyCursorMapper(mapper),
        )
    }

    /**
     * Wraps the existence check in CheckKeyExistsQuery, reading each row with BooleanCursorMapper.
     */
    fun isKeyExists(clientKeyId: String): Query<Boolean> =
        CheckKeyExistsQuery(this, clientKeyId, BooleanCursorMapper)

    /**
     * Generic by-id select; rows are reordered by mapRow, so the lambda's first argument comes
     * from column 1.
     */
    fun <T : Any> selectKeyById(
        clientKeyId: String,
        mapper: (String, String, ByteArray, Long, Long) -> T,
    ): Query<T> = SelectKeyByIdQuery(this, clientKeyId) { cursor -> mapRow(cursor, mapper) }

    /**
     * Same identifier, keys and SQL as the overload above; only the row mapping differs, going
     * through mapRow.
     */
    fun <T : Any> selectAllKeys(mapper: (String, String, ByteArray, Long, Long) -> T): Query<T> =
        Query(-1822930589, arrayOf("Key"), driver, "KeysList.sq", "selectAllKeys", "SELECT * FROM Key") { cursor ->
            mapRow(cursor, mapper)
        }

    /**
     * Hands a row of SELECT * FROM Key (clientKeyId, clientId, clientKeyValue, notBeforeTime,
     * notAfterTime) to the mapper as clientId, clientKeyId, clientKeyValue, notBeforeTime, notAfterTime.
     */
    private fun <T : Any> mapRow(cursor: SqlCursor, mapper: (String, String, ByteArray, Long, Long) -> T): T =
        mapper(cursor.getString(1)!!, cursor.getString(0)!!, cursor.getBytes(2)!!, cursor.getLong(3)!!, cursor.getLong(4)!!)
}
