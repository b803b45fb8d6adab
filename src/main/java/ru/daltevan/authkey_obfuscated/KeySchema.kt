/*
 * Declares a version-1 SQLDelight schema with three tables: Key, keyed by clientKeyId with a BLOB
 * value and two integer times, plus ParamInteger and ParamString, each mapping a paramName to one
 * value.
 */
package ru.daltevan.authkey_obfuscated

import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

internal object KeySchema : SqlSchema<QueryResult.Value<Unit>> {
    override val version: Long
        get() = 1

    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
        // A null identifier means the driver does not cache these one-off statements.
        driver.execute(null, """
            |CREATE TABLE Key (
            |    clientKeyId TEXT NOT NULL PRIMARY KEY,
            |    clientId TEXT NOT NULL,
            |    clientKeyValue BLOB NOT NULL,
            |    notBeforeTime INTEGER NOT NULL,
            |    notAfterTime INTEGER NOT NULL
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE ParamInteger (
            |    paramName TEXT NOT NULL PRIMARY KEY,
            |    paramValue INTEGER NOT NULL
            |)
            """.trimMargin(), 0)
        // paramName is the primary key here, so each name holds at most one row, which the INSERT
        // OR REPLACE in ParamStringQueries depends on.
        driver.execute(null, """
            |CREATE TABLE ParamString (
            |    paramName TEXT NOT NULL PRIMARY KEY,
            |    paramValue TEXT NOT NULL
            |)
            """.trimMargin(), 0)
        return QueryResult.Unit
    }

    /**
     * Migration returns at once, neither changing tables nor running callbacks, whatever the old
     * and new versions.
     */
    override fun migrate(
        driver: SqlDriver,
        oldVersion: Long,
        newVersion: Long,
        vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
}
