/*
 * Runs ClearTablesTransaction in a transaction; the cast fails unless database is an
 * AuthKeyDatabase.
 */
package ru.daltevan.authkey_obfuscated

internal object ClearTablesAction : Function1<Database, Unit> {
    override fun invoke(database: Database) {
        database.transactionWithResult(bodyWithReturn = ClearTablesTransaction(database as AuthKeyDatabase))
    }
}
