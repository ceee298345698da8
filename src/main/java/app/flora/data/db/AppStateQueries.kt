/*
 * Reads and writes the single payload row of app_state through the driver. selectState yields the
 * payload of row 1, and upsertState inserts or replaces that row and then notifies listeners of
 * app_state.
 */
package app.flora.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

public class AppStateQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  public fun selectState(): Query<String> = Query(
    -100526436,
    arrayOf("app_state"),
    driver,
    "AppState.sq",
    "selectState",
    "SELECT payload FROM app_state WHERE id = 1"
  ) { cursor ->
    cursor.getString(0)!!
  }

  public fun upsertState(payload: String, updated_at: Long): QueryResult<Long> {
    val result = driver.execute(-900736439, """
    |INSERT OR REPLACE INTO app_state(id, payload, updated_at)
    |VALUES (1, ?, ?)
    """.trimMargin(), 2) {
      var parameterIndex = 0
      bindString(parameterIndex++, payload)
      bindLong(parameterIndex++, updated_at)
    }
    // Listeners registered on app_state, such as one from selectState, are told to re-run here;
    // without it they would keep showing the old payload.
    notifyQueries(-900736439) { emit ->
      emit("app_state")
    }
    return result
  }
}
