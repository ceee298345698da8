/*
 * Holds one family's serializable record: id, name, owner, members, invites, revision and update
 * values, and nested state.
 */
package app.flora.data

import kotlinx.serialization.Serializable

/**
 * Decoding requires only id and name; any other field missing from input takes its default.
 */
@Serializable
data class FamilyInfo(
    val id: String,
    val name: String,
    val ownerUserId: String = "",
    val members: List<FamilyMember> = emptyList(),
    val invites: List<FamilyInvite> = emptyList(),
    val revision: Long = 0,
    val updatedAt: Long = 0,
    val state: FamilyState = FamilyState()
)
