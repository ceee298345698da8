package app.flora.data

import kotlinx.serialization.Serializable

/**
 * A species photo with its attribution.
 */
@Serializable
data class SpeciesImage(
    val path: String,
    val author: String = "",
    val license: String = "",
    val source: String = "",
)
