/*
 * Keeps the app's state text in a database and stamps each write with the current time.
 */
package app.flora.data

import app.flora.data.db.FloraDatabase
import app.flora.platform.nowMillis

/** State store backed by SQLDelight. */
class SqlDelightDataStore(private val database: FloraDatabase) : DataStore {
    /**
     * Yields null when no state row exists yet.
     */
    override fun read(): String? = database.appStateQueries.selectState().executeAsOneOrNull()
    override fun write(text: String) {
        database.appStateQueries.upsertState(text, nowMillis())
    }
}
