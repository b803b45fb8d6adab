/*
 * Returns the isKeyExists query for one client key id; the cast requires an AuthKeyDatabaseImpl or
 * throws.
 */
package ru.daltevan.authkey_obfuscated

import app.cash.sqldelight.Query

internal class KeyExistsQueryFactory(
    private val clientKeyId: String,
) : Function1<Database, Query<Boolean>> {
    override fun invoke(database: Database): Query<Boolean> =
        (database as AuthKeyDatabaseImpl).keyQueries.isKeyExists(clientKeyId)
}
