package app.flora.ui.screens

/**
 * File-private: only code in this file can use these tabs.
 */
private enum class PlantingTab(val label: String) {
    SELECT("Подобрать"), PROPAGATION("Размножение"), ARTICLES("Статьи")
}
