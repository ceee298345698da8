package app.flora.ui.screens

/** One article in the "Статьи" tab. */
data class PlantingArticle(
    val id: String,
    val emoji: String,
    val title: String,
    val paragraphs: List<String>
)
