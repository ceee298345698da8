package app.flora.ui.screens

/**
 * daysAgo is nullable, so a choice may carry no day offset.
 */
private data class WaterChoice(val label: String, val daysAgo: Int?)
