/*
 * Holds one diagnosis question: an id, its text, and its answer choices.
 */
package app.flora.ui.screens

data class DiagnosisQuestion(
    val id: String,
    val text: String,
    val answers: List<String>,
)
