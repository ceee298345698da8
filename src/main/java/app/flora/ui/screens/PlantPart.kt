package app.flora.ui.screens

/** Which part of the plant the user focused on. */
enum class PlantPart(val label: String, val emoji: String) {
    /**
     * Declaration order fixes ordinal and entries order; reordering changes both.
     */
    LEAVES("Листья", "🍃"),
    STEM("Стебель", "🌿"),
    ROOTS("Корни и грунт", "🪴"),
    FLOWERS("Цветы и бутоны", "🌸")
}
