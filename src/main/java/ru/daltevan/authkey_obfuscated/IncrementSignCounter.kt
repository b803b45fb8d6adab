/*
 * Increments the stored signing counter and returns the new value.
 */
package ru.daltevan.authkey_obfuscated

internal object IncrementSignCounter : (Database) -> Long {
    override operator fun invoke(database: Database): Long {
        val query = (database as AuthKeyDatabase).settingsQueries
        // Read and write share one transaction; with no stored row the first call saves and
        // returns 1, and a stored 5 becomes 6.
        return query.transactionWithResult {
            val current = SignIncrementQuery(query, SignIncrementRowMapper)
                            .executeAsOneOrNull() ?: 0L
            query.saveSignIncrement(paramValue = current + 1)
            current + 1
        }
    }
}
