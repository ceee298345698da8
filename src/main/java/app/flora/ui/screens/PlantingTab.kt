package app.flora.ui.screens

/** Tabs of the planting screen. */
enum class PlantingTab(val label: String) {
    SELECT("Подобрать"), PROPAGATION("Размножение"), ARTICLES("Статьи")
}
