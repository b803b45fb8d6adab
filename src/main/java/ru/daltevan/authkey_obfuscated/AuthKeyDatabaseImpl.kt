/*
 * Creates each query object over the same SqlDriver that TransacterImpl uses, so queries and
 * transactions run on one driver.
 */
package ru.daltevan.authkey_obfuscated

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

internal class AuthKeyDatabaseImpl(driver: SqlDriver) : TransacterImpl(driver), AuthKeyDatabase {
    override val keyQueries: KeyQueries = KeyQueries(driver)
    override val settingsQueries: ParamIntegerQueries = ParamIntegerQueries(driver)
    override val stateQueries: ParamStringQueries = ParamStringQueries(driver)
}
