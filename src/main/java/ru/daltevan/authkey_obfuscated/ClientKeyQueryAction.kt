/*
 * Builds, without running it, a query that checks whether a key with the wrapped clientKeyId
 * exists, mapping the cursor to a Boolean.
 */
package ru.daltevan.authkey_obfuscated

internal class ClientKeyQueryAction(
    private val authData: ClientKeyWithValue
) : (Database) -> CheckKeyExistsQuery<Boolean> {

    override operator fun invoke(database: Database): CheckKeyExistsQuery<Boolean> {
        val query = (database as AuthKeyDatabase).keyQueries
        return with(authData) {
            CheckKeyExistsQuery(query, clientKeyId, BooleanCursorMapper)
        }
    }
}
