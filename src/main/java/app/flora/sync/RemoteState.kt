/*
 * Serializable server snapshot pairing a revision and update time with app data.
 */
package app.flora.sync

import app.flora.data.AppData
import kotlinx.serialization.Serializable

@Serializable
data class RemoteState(
    val revision: Long,
    val updatedAt: Long,
    val data: AppData,
)
