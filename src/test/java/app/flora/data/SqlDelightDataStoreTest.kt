/*
 * Checks two start-up paths of the database-backed store, using files prepared by hand: a one-time
 * import of the legacy JSON file, and an upgrade of a version-1 database. Both paths use the files
 * and database directories that FloraAndroid provides, so the environment rule must run first.
 */
package app.flora.data

import android.database.sqlite.SQLiteDatabase
import app.flora.AppEnvironmentRule
import app.flora.platform.FloraAndroid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SqlDelightDataStoreTest {
    @get:Rule
    val environment = AppEnvironmentRule()

    private val context get() = FloraAndroid.requireContext()

    @Test
    fun importsLegacyJsonOnceAndNeverOverwrites() {
        val legacy = File(context.filesDir, "flora-data.json")
        legacy.writeText("""{"locations":["Дача"]}""")
        assertEquals(listOf("Дача"), FloraRepository().data.value.locations)
        assertFalse(legacy.exists())
        // After the import, the legacy file is renamed with a .migrated suffix.
        assertTrue(File(legacy.path + ".migrated").isFile)
        legacy.writeText("""{"locations":["Офис"]}""")
        // Once the database holds state, a new legacy file is ignored and left where it is.
        assertEquals(listOf("Дача"), FloraRepository().data.value.locations)
        assertTrue(legacy.exists())
    }

    @Test
    fun upgradesV1DatabaseKeepingItsRow() {
        val file = context.getDatabasePath("flora.db").apply { parentFile?.mkdirs() }
        val payload = """{"locations":["Дача"]}"""
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE app_state (id INTEGER NOT NULL PRIMARY KEY CHECK (id = 1), payload TEXT NOT NULL, updated_at INTEGER NOT NULL)")
            db.execSQL("INSERT INTO app_state(id, payload, updated_at) VALUES (?, ?, ?)", arrayOf<Any>(1L, payload, 5L))
            db.version = 1
        }
        // read() opens the database, upgrades it, and returns the old row's payload unchanged.
        assertEquals(payload, createDataStore().read())
        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            assertEquals(2, db.version)
            // The upgrade is expected to add backup_at and give the existing row 0.
            db.rawQuery("SELECT backup_at FROM app_state", null).use { assertTrue(it.moveToFirst()); assertEquals(0L, it.getLong(0)) }
        }
    }
}
