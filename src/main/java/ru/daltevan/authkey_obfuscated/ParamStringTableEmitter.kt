/*
 * Invokes the given callback exactly once with the table name "ParamString", which is the name
 * SelectParamQuery registers listeners under.
 */
package ru.daltevan.authkey_obfuscated

@Suppress("SpellCheckingInspection")
object ParamStringTableEmitter: (Function1<String, Unit>) -> Unit {
    override operator fun invoke(it: Function1<String, Unit>) {
        it(
            "ParamString"
        )
    }
}
