/*
 * Serializable push payload pairing a full AppData snapshot with its base revision.
 */
package app.flora.sync

import app.flora.data.AppData
import kotlinx.serialization.Serializable

@Serializable
data class PushRequest(
    val baseRevision: Long,
    val data: AppData,
)
