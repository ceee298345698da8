package app.flora.ui.screens

/**
 * File-private; equality covers all four fields, including bullets contents.
 */
private data class RepotStep(
    val emoji: String,
    val title: String,
    val intro: String,
    val bullets: List<String>
)
