package app.flora.data

import kotlinx.serialization.Serializable

/**
 * A potted plant in the user's collection.
 *
 * The date fields are epoch-day `Long`s.
 *
 * `archived` marks a plant that is no longer active.
 */
@Serializable
data class Plant(
    val id: String,
    val speciesId: String? = null,
    val name: String,
    val emoji: String,
    val location: String,
    val potDiameterCm: Int,
    val acquiredAtEpochDay: Long,
    val lastRepotEpochDay: Long? = null,
    val notes: String = "",
    val archived: Boolean = false,
    val createdAtMillis: Long,
    /** Photos of this plant — see [PlantPhoto]. */
    val photos: List<PlantPhoto> = emptyList(),
)
