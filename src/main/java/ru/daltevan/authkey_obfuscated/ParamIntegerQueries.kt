/*
 * Writes the signing counter into the ParamInteger table under the fixed name sign_increment,
 * replacing any earlier row.
 */
package ru.daltevan.authkey_obfuscated

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

class ParamIntegerQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  // Gives the query class access to the protected driver.
  internal val sqlDriver: SqlDriver
    get() = driver

  public fun saveSignIncrement(paramValue: Long) {
    driver.execute(-582894396, """
        |INSERT OR REPLACE
        |INTO ParamInteger(paramName, paramValue)
        |VALUES (?,?)
        """.trimMargin(), 2) {
          bindString(0, "sign_increment")
          bindLong(1, paramValue)
    }
    // Notifies listeners on the ParamInteger table, such as a registered SignIncrementQuery, so
    // they re-read the value.
    notifyQueries(-582894396) { emit ->
      emit("ParamInteger")
    }
  }
}
