/*
 * Declares a SQLDelight Transacter database type with a version constant of zero.
 */
package ru.daltevan.authkey_obfuscated;

import app.cash.sqldelight.Transacter;

public interface Database extends Transacter {
    int VERSION = 0;
}
