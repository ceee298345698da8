/*
 * Holds one plant photo record as a serializable immutable value.
 */
package app.flora.data

import kotlinx.serialization.Serializable

/**
 * Decoding accepts input lacking note, since that property has a default.
 */
@Serializable
data class PlantPhoto(
    val id: String,
    val fileName: String,
    val epochDay: Long,
    val createdAtMillis: Long,
    val note: String = "",
)
