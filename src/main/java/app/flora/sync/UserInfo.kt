/*
 * Serializable user id and name, decoded from the me endpoint.
 */
package app.flora.sync

import kotlinx.serialization.Serializable

@Serializable
data class UserInfo(val id: String, val name: String)
