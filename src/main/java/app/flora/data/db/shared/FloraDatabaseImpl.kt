/*
 * Implements the database and its schema at version 2. The KClass extensions let the public
 * companion reach FloraDatabaseImpl and its Schema. create builds app_state with its backup_at
 * column. migrate brings older databases forward, adding backup_at when leaving version 1 or
 * below, and runs AfterVersion callbacks between steps.
 */
package app.flora.data.db.shared

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.flora.data.db.AppStateQueries
import app.flora.data.db.FloraDatabase
import kotlin.reflect.KClass

internal val KClass<FloraDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = FloraDatabaseImpl.Schema

internal fun KClass<FloraDatabase>.newInstance(driver: SqlDriver): FloraDatabase =
    FloraDatabaseImpl(driver)

@Suppress("UNCHECKED_CAST", "NAME_SHADOWING", "UNNECESSARY_NOT_NULL_ASSERTION", "USELESS_CAST",
    "REDUNDANT_ELSE_IN_WHEN", "CAST_NEVER_SUCCEEDS", "UNREACHABLE_CODE")
internal class FloraDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), FloraDatabase {
  override val appStateQueries: AppStateQueries = AppStateQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    override val version: Long
      get() = 2

    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // The CHECK on id allows only id 1, so the table holds at most one row, which upsertState
      // replaces in place.
      driver.execute(null, """
          |CREATE TABLE app_state (
          |    id INTEGER NOT NULL PRIMARY KEY CHECK (id = 1),
          |    payload TEXT NOT NULL,
          |    updated_at INTEGER NOT NULL,
          |    backup_at INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
        return QueryResult.Unit
    }

    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ) {
      // Example: upgrading from 1 to 2 passes both tests and adds backup_at, while upgrading from
      // 2 to 3 skips it because oldVersion is above 1.
      if (oldVersion <= 1 && newVersion > 1) {
        driver.execute(null, "ALTER TABLE app_state ADD COLUMN backup_at INTEGER NOT NULL DEFAULT 0", 0)
      }
    }

    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      var lastVersion = oldVersion

      // Run each callback right after the migration step that reaches its version.
      callbacks.filter { it.afterVersion in oldVersion until newVersion }
      .sortedBy { it.afterVersion }
      .forEach { callback ->
        migrateInternal(driver, oldVersion = lastVersion, newVersion = callback.afterVersion + 1)
        callback.block(driver)
        // Example: from 1 to 2 with one callback after version 1, migrateInternal(1, 2) adds
        // backup_at, the callback runs, and lastVersion becomes 2, so the trailing step is
        // skipped.
        lastVersion = callback.afterVersion + 1
      }

      // Covers the steps after the last callback, or the whole upgrade when no callback falls in
      // range.
      if (lastVersion < newVersion) {
        migrateInternal(driver, lastVersion, newVersion)
      }
      return QueryResult.Unit
    }
  }
}
