/*
 * Names the two diagnostics tabs, each with a fixed Russian display label.
 */
package app.flora.ui.screens

enum class DiagnosticsTab(val label: String) { CHECKER("Чекер"), REFERENCE("Справочник") }
