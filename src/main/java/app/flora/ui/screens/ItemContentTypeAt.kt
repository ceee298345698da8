package app.flora.ui.screens

// Maps a list index to the content type of the article at that position.
class ItemContentTypeAt(
    private val contentType: (PlantingArticle) -> Any?,
    private val items: List<PlantingArticle>,
) : (Int) -> Any? by { contentType(items[it]) }
