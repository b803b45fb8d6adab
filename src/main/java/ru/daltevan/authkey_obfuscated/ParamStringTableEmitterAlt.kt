/*
 * Behaves the same as ParamStringTableEmitter and invokes the callback once with "ParamString".
 */
package ru.daltevan.authkey_obfuscated

@Suppress("SpellCheckingInspection")
object ParamStringTableEmitterAlt: (Function1<String, Unit>) -> Unit {
    override operator fun invoke(it: Function1<String, Unit>) {
        it(
            "ParamString"
        )
    }
}
