package app.flora.ui.screens

import app.flora.data.Species

/**
 * File-private; data-class equality compares species, confidence and label together.
 */
private data class RecognizedCandidate(
    val species: Species,
    val confidence: Double,
    val label: String
)
