package ru.daltevan.authkey_obfuscated

import app.cash.sqldelight.Query

/**
 * Same existence check as SelectKeyByIdQuery2, typed as Query<Any>.
 */
internal class LoadKeyQuery(
    private val clientKeyId: String,
) : Function1<Database, Query<Any>> {
    override fun invoke(database: Database): Query<Any> =
        (database as AuthKeyDatabaseImpl).keyQueries.isKeyExists(clientKeyId)
}
