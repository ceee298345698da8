package app.flora.ui.screens

/** Top-level grouping of plant problems. */
enum class ProblemType(val label: String) {
    /**
     * Declaration order sets ordinal; reordering changes the values() order.
     */
    FUNGUS("Грибок"),
    PESTS("Вредители"),
    PHYSIOLOGY("Физиология")
}
