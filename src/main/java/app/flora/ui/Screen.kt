/*
 * Models navigation destinations: a tab, three screens keyed by a string id, and two singleton
 * screens that take no arguments.
 */
package app.flora.ui

internal sealed interface Screen {
    data class Tab(val tab: AppTab) : Screen
    data class PlantDetail(val id: String) : Screen
    data class SpeciesDetail(val id: String) : Screen
    data object Family : Screen
    data class Repot(val id: String) : Screen
    data object Wishlist : Screen
}
