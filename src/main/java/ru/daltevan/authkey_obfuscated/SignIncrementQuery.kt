/*
 * Reads the signing counter value from ParamInteger. Listeners attach through the driver to that
 * table, so writes by saveSignIncrement notify them.
 */
package ru.daltevan.authkey_obfuscated

import app.cash.sqldelight.Query
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor

class SignIncrementQuery(
  val database: ParamIntegerQueries,
  mapper: (SqlCursor) -> Long,
) : Query<Long>(mapper) {
  public val paramName: String = "sign_increment"

  public override fun addListener(listener: Listener) {
    database.sqlDriver.addListener("ParamInteger", listener = listener)
  }

  public override fun removeListener(listener: Listener) {
    database.sqlDriver.removeListener("ParamInteger", listener = listener)
  }

  /**
   * Binds paramName to the single placeholder; the row mapper given to the constructor turns the
   * paramValue column into a Long.
   */
  public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
      database.sqlDriver.executeQuery(-953730041,
      """SELECT paramValue FROM ParamInteger WHERE paramName = ?""", mapper, 1) {
    bindString(0, paramName)}

  public override fun toString(): String = "ParamInteger.sq:selectParametr"
}
