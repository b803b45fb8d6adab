/*
 * Names the "Key" table as the only query key an insert notifies.
 */
package ru.daltevan.authkey_obfuscated

internal object InsertKeyQueryKeys : Function1<Function1<String, Unit>, Unit> {
    override fun invoke(emit: Function1<String, Unit>) {
        emit("Key")
    }
}
