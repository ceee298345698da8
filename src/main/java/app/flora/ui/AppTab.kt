/*
 * Lists the app's tabs, each with a full title, a short title and an emoji icon; the labels are
 * Russian.
 */
package app.flora.ui

enum class AppTab(val title: String, val shortTitle: String, val emoji: String) {
    TODAY("Сегодня", "Сегодня", "☀️"),
    /**
     * PLANTS is the only tab whose shortTitle differs from its title.
     */
    PLANTS("Мои растения", "Растения", "🪴"),
    CATALOG("Каталог", "Каталог", "📖"),
    JOURNAL("Журнал", "Журнал", "📔"),
    PLANTING("Посадка", "Посадка", "🌱"),
    MORE("Ещё", "Ещё", "⋯"),
    DIAGNOSTICS("Диагностика", "Диагностика", "🩺"),
    SETTINGS("Настройки", "Настройки", "⚙️"),
}
