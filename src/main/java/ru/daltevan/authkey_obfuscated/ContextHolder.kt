/*
 * Holds an Android Context so it can be passed around as a single value.
 */
package ru.daltevan.authkey_obfuscated

import android.content.Context

class ContextHolder(
    val context: Context
)
