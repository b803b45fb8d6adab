/*
 * Deletes one Key row by client key id; the cast throws for any other Database implementation.
 */
package ru.daltevan.authkey_obfuscated

internal class DeleteKeyAction(
    private val clientKeyId: String,
) : Function1<Database, Unit> {
    override fun invoke(database: Database) {
        (database as AuthKeyDatabaseImpl).keyQueries.deleteKeyById(clientKeyId)
    }
}
