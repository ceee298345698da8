package app.flora.sync

import kotlinx.serialization.Serializable

/**
 * Registration body: email, password and display name.
 */
@Serializable
internal data class RegisterRequest(
    val email: String,
    val password: String,
    val name: String
)
