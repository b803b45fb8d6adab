/*
 * Reports "Key" as the sole query key to notify after a delete.
 */
package ru.daltevan.authkey_obfuscated

internal object DeleteByIdQueryKeys : Function1<Function1<String, Unit>, Unit> {
    override fun invoke(emit: Function1<String, Unit>) {
        emit("Key")
    }
}
