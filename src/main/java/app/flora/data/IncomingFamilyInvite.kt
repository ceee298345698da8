/*
 * Serializable invitation to join a family; the inviter name and creation time may be missing when
 * decoded and fall back to their defaults.
 */
package app.flora.data

import kotlinx.serialization.Serializable

@Serializable
data class IncomingFamilyInvite(
    val id: String,
    val familyId: String,
    val familyName: String,
    val invitedByName: String = "",
    val createdAtMillis: Long = 0L
)
