/*
 * One symptom entry: display text, affected plant part, causes and actions.
 */
package app.flora.ui.screens

data class Symptom(
    val id: String,
    val emoji: String,
    val title: String,
    val description: String,
    val affectedPart: PlantPart,
    val causes: List<String>,
    val actions: List<String>,
)
