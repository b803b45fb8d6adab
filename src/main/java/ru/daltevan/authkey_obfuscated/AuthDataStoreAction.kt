/*
 * Stores one client key: invoked with a Database, it casts it to AuthKeyDatabase and inserts the
 * wrapped key's validity times, identifiers and value.
 */
package ru.daltevan.authkey_obfuscated

internal class AuthDataStoreAction(
    private val authData: ClientKeyWithValue
) : (Database) -> Unit {
    override operator fun invoke(database: Database) {
        val query = (database as AuthKeyDatabase).keyQueries
        with(authData) {
            query.insertKey (
                notBeforeTime,
                notAfterTime,
                clientKeyId,
                clientId,
                keyValue
            )
        }
    }
}
