/*
 * Serializable error body whose error and message fields default to null.
 */
package app.flora.sync

import kotlinx.serialization.Serializable

@Serializable
internal data class ApiError(val error: String? = null, val message: String? = null)
