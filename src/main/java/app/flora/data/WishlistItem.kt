package app.flora.data

import kotlinx.serialization.Serializable

/**
 * When decoding, absent fields take their defaults, but id, name and createdAtMillis have no
 * default and must be present.
 */
@Serializable
data class WishlistItem(
    val id: String,
    val name: String,
    val emoji: String = "🌿",
    val speciesId: String? = null,
    val photoFileName: String? = null,
    val note: String = "",
    val shopNote: String = "",
    val acquired: Boolean = false,
    val createdAtMillis: Long,
)
