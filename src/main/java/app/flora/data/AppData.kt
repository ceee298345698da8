/*
 * Bundles the app's full state into one serializable snapshot.
 */
package app.flora.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding input that lacks a key still succeeds, and locations
 * start with five preset names.
 */
@Serializable
data class AppData(
    val plants: List<Plant> = emptyList(),
    val plans: List<CarePlan> = emptyList(),
    val journal: List<JournalEntry> = emptyList(),
    val wishlist: List<WishlistItem> = emptyList(),
    val settings: Settings = Settings(),
    val locations: List<String> = listOf(
        "Гостиная", "Спальня", "Кухня", "Кабинет", "Балкон"
    ),
    val family: FamilyInfo? = null,
)
