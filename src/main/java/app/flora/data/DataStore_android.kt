package app.flora.data

import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import app.flora.data.db.FloraDatabase
import app.flora.platform.FloraAndroid
import java.io.File

private const val DATABASE_NAME = "flora.db"

fun createDataStore(): DataStore {
    val context = FloraAndroid.requireContext()
    val driver = AndroidSqliteDriver(FloraDatabase.Schema, context, DATABASE_NAME)
    val store = SqlDelightDataStore(FloraDatabase(driver))
    migrateLegacyJson(store, File(context.filesDir, "flora-data.json"))
    return store
}

/** Imports a pre-SQLite JSON store once, then renames it so it is never re-read. */
private fun migrateLegacyJson(store: DataStore, legacy: File) {
    // Runs only when the legacy file exists and the store is still blank, so existing data is
    // never overwritten.
    if (!legacy.isFile || !store.read().isNullOrBlank()) return
    runCatching {
        store.write(legacy.readText())
        val migrated = File(legacy.path + ".migrated")
        // If renaming fails, copying then deleting still moves the file aside, so it is not
        // imported again.
        if (!legacy.renameTo(migrated)) {
            legacy.copyTo(migrated, overwrite = true)
            legacy.delete()
        }
    }
}

/** Keeps a stored state that does not decode in a file beside the database; one file per text. */
fun keepUnreadableState(text: String) {
    runCatching {
        File(FloraAndroid.requireContext().filesDir, "flora-data-unreadable-${text.hashCode().toUInt()}.json").writeText(text)
    }
}
