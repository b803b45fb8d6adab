/*
 * Saves the given string as the key store state through the state queries.
 */
package ru.daltevan.authkey_obfuscated

internal class KeyStoreStateWriter(
    private val value: String,
) : (Database) -> Unit {
    override operator fun invoke(database: Database) {
        val query = (database as AuthKeyDatabase).stateQueries
        query.setKeystoreState(paramValue = value)
    }
}
