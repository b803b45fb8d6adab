package ru.daltevan.authkey_obfuscated

import app.cash.sqldelight.Query

/**
 * Same existence check as KeyExistsQueryFactory, typed as Query<Any>.
 */
internal class LoadKeyQuery(
    private val clientKeyId: String,
) : Function1<Database, Query<Any>> {
    override fun invoke(database: Database): Query<Any> =
        (database as AuthKeyDatabaseImpl).keyQueries.isKeyExists(clientKeyId)
}
