package ru.daltevan.authkey_obfuscated

import app.cash.sqldelight.db.SqlDriver

/**
 * Провайдер [AuthKeyDatabase]. Если [AuthKeyDatabase] не был проинициализирвоан
 * при обращении происходит его инициализация.
 */
internal class DatabaseProvider(val sqlDriver: SqlDriver) {
    private var database: AuthKeyDatabase? = null

    /**
     * The first call creates the database; later calls reuse that instance with the same driver.
     */
    fun <T> withDatabase(block: (AuthKeyDatabase) -> T): T {
        if (database == null) {
            database =  AuthKeyDatabase(sqlDriver)
        }
        return block(database!!)
    }
}
