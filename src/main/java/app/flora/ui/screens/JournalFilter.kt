package app.flora.ui.screens

/**
 * Journal tab filters; label holds the Russian chip text.
 */
enum class JournalFilter(val label: String) { ALL("Все"), CARE("Уход"), NOTES("Заметки") }
