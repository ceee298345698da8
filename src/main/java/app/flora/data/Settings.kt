/*
 * Holds the user's preferences as one immutable serializable value; every field has a default, so
 * fields missing from stored data decode to those defaults.
 */
package app.flora.data

import kotlinx.serialization.Serializable

/**
 * As a data class, it compares by value across all eight fields, and an edited copy is made with
 * copy().
 */
@Serializable
data class Settings(
    val notificationsEnabled: Boolean = true,
    val digestHour: Int = 9,
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
    val language: LanguageSetting = LanguageSetting.SYSTEM,
    // Sync server config + last-known server revision.
    val serverUrl: String = "",
    val serverToken: String = "",
    val serverRevision: Long = 0L,
    val lastSyncAtMillis: Long? = null,
)
