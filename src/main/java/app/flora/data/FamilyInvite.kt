package app.flora.data

import kotlinx.serialization.Serializable

/**
 * Справочная запись приглашения.
 */
@Serializable
data class FamilyInvite(
    val id: String,
    val email: String,
    val invitedByName: String = "",
    val createdAtMillis: Long = 0,
)
