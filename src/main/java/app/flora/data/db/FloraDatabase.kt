/*
 * Public entry point to the database. invoke builds an instance over a SqlDriver, Schema exposes
 * table creation and migration, and appStateQueries gives access to the app_state statements.
 */
package app.flora.data.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.flora.data.db.shared.newInstance
import app.flora.data.db.shared.schema

public interface FloraDatabase : Transacter {
  public val appStateQueries: AppStateQueries

  public companion object {
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = FloraDatabase::class.schema

    public operator fun invoke(driver: SqlDriver): FloraDatabase =
        FloraDatabase::class.newInstance(driver)

    public fun allTableNames(): List<String> = listOf(
        "app_state",
    )
  }
}
