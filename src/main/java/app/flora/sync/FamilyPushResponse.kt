/*
 * Serializable reply holding a revision number and an updatedAt timestamp.
 */
package app.flora.sync

import kotlinx.serialization.Serializable

@Serializable
data class FamilyPushResponse(
    val revision: Long,
    val updatedAt: Long
)
