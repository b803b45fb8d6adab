/*
 * Emits only the table key "Key", so listeners on that table are notified.
 */
package ru.daltevan.authkey_obfuscated

internal object DeleteAllQueryKeys : Function1<Function1<String, Unit>, Unit> {
    override fun invoke(emit: Function1<String, Unit>) {
        emit("Key")
    }
}
