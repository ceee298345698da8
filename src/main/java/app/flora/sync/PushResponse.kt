/*
 * Serializable push reply holding a revision number and an updatedAt value.
 */
package app.flora.sync

import kotlinx.serialization.Serializable

@Serializable
data class PushResponse(val revision: Long, val updatedAt: Long)
