package app.flora.ui.screens

/**
 * Each title carries the display label for its range, in DAY, WEEK, MONTH order.
 */
private enum class TodayMode(val title: String) { DAY("День"), WEEK("Неделя"), MONTH("Месяц") }
