/*
 * Serializable recognition match giving a catalog id, a label and a Double confidence.
 */
package app.flora.sync

import kotlinx.serialization.Serializable

@Serializable
data class RecognitionCandidate(
    val catalogId: String,
    val label: String,
    val confidence: Double,
)
