package app.flora.ui.screens

/**
 * The Today tab's views; each title is its chip label.
 */
enum class TodayMode(val title: String) { DAY("День"), WEEK("Неделя"), MONTH("Месяц") }
