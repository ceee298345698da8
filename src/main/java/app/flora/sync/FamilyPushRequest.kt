/*
 * Serializable body that pairs a FamilyState with a base revision number.
 */
package app.flora.sync

import app.flora.data.FamilyState
import kotlinx.serialization.Serializable

@Serializable
internal data class FamilyPushRequest(
    val baseRevision: Long,
    val data: FamilyState
)
