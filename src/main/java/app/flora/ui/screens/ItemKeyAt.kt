package app.flora.ui.screens

// Maps a list index to the key of the article at that position.
class ItemKeyAt(
    private val key: (PlantingArticle) -> Any,
    private val items: List<PlantingArticle>,
) : (Int) -> Any by { key(items[it]) }
