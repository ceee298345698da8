package app.flora.ui.screens

/**
 * label holds the Russian display text shown for each filter.
 */
private enum class JournalFilter(val label: String) { ALL("Все"), CARE("Уход"), NOTES("Заметки") }
