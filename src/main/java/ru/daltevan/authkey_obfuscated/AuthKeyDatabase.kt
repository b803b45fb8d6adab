package ru.daltevan.authkey_obfuscated

import app.cash.sqldelight.db.SqlDriver

/**
 * The AuthKey storage: key rows, integer parameters and string parameters over one driver.
 */
internal interface AuthKeyDatabase : Database {
    val keyQueries: KeyQueries
    val settingsQueries: ParamIntegerQueries
    val stateQueries: ParamStringQueries

    companion object {
        operator fun invoke(driver: SqlDriver): AuthKeyDatabase = AuthKeyDatabaseImpl(driver)
    }
}
