/*
 * Serializable payload with an optional family and incoming invites; missing fields decode to null
 * and an empty list.
 */
package app.flora.sync

import app.flora.data.FamilyInfo
import app.flora.data.IncomingFamilyInvite
import kotlinx.serialization.Serializable

@Serializable
data class FamilyResponse(
    val family: FamilyInfo? = null,
    val incomingInvites: List<IncomingFamilyInvite> = emptyList(),
)
