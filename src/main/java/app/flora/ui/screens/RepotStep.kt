package app.flora.ui.screens

/**
 * Equality covers all four fields, including bullets contents.
 */
internal data class RepotStep(
    val emoji: String,
    val title: String,
    val intro: String,
    val bullets: List<String>
)
