package app.flora.ui.screens

import app.flora.data.Species

/**
 * A recognition candidate matched to its catalog species; data-class equality compares species,
 * confidence and label together.
 */
data class RecognizedCandidate(
    val species: Species,
    val confidence: Double,
    val label: String
)
