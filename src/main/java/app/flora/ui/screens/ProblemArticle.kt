package app.flora.ui.screens

/** Catalog entry for a plant problem. */
data class ProblemArticle(
    val id: String,
    val emoji: String,
    val title: String,
    val type: ProblemType,
    val signs: List<String>,
    val causes: List<String>,
    val treatment: List<String>,
    val prevention: List<String>,
    val danger: String
)
