/*
 * Serializable recognition reply carrying model and candidates; provider and species count take
 * defaults when absent.
 */
package app.flora.sync

import kotlinx.serialization.Serializable

@Serializable
data class RecognitionResponse(
    val model: String,
    val provider: String = "local",
    val supportedSpecies: Int? = null,
    val candidates: List<RecognitionCandidate>,
)
