/*
 * Writes and deletes the single "keystore_state" row of ParamString through SQLDelight, notifying
 * listeners registered on that table after each change.
 */
package ru.daltevan.authkey_obfuscated

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

internal class ParamStringQueries(
    driver: SqlDriver
) : TransacterImpl(driver) {
    companion object {
        // Gives the query class access to the protected driver.
        fun driverOf(queries: ParamStringQueries): SqlDriver = queries.driver
    }

    /**
     * Deleting when no row exists changes nothing but still notifies listeners.
     */
    public fun deleteKeystoreState() {
        driver.execute(
            identifier = -1168210281,
            sql = """
            |DELETE FROM ParamString
            |WHERE paramName = ?
            """.trimMargin(),
            parameters = 1,
            binders = {
                bindString(0, "keystore_state")
            }
        )
        notifyQueries(-1168210281) { emit ->
            emit("ParamString")
        }
    }

    public fun setKeystoreState(paramValue: String) {
        // INSERT OR REPLACE hits the paramName primary key, so a later call replaces the earlier
        // row: setting "a" then "b" leaves one row holding "b".
        driver.execute(
            identifier = -2087070299,
            sql = """
            |INSERT OR REPLACE
            |INTO ParamString(paramName, paramValue)
            |VALUES (?,?)
            """.trimMargin(),
            parameters = 2,
            binders = {
            bindString(0, "keystore_state")
            bindString(1, paramValue)
        }
        )
        notifyQueries(-2087070299) { emit ->
            emit("ParamString")
        }
    }
}
