package app.flora.ui.screens

/**
 * A «last watered» answer in the add-plant dialog; daysAgo is null for «Не помню».
 */
data class WaterChoice(val label: String, val daysAgo: Int?)
