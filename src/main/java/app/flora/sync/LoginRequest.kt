/*
 * Serializable request body pairing an email with a password, internal to this module.
 */
package app.flora.sync

import kotlinx.serialization.Serializable

@Serializable
internal data class LoginRequest(val email: String, val password: String)
