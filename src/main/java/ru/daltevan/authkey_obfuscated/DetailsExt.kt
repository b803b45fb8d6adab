/*
 * Extension form of Details.formatDetail for nullable strings. The receiver, null included, is
 * passed on as is.
 */
package ru.daltevan.authkey_obfuscated

internal fun String?.formatDetail(): String = Details.formatDetail(this)
