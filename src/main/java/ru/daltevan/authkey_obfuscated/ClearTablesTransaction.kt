/*
 * Transaction body that deletes all stored keys and then the keystore state; the transaction
 * parameter is unused.
 */
package ru.daltevan.authkey_obfuscated

import app.cash.sqldelight.TransactionWithReturn

internal class ClearTablesTransaction(private val database: AuthKeyDatabase) :
    (TransactionWithReturn<Unit>) -> Unit {
    override fun invoke(it: TransactionWithReturn<Unit>) {
        database.keyQueries.deleteAllKeys()
        database.stateQueries.deleteKeystoreState()
    }
}
