package app.flora.sync

import kotlinx.serialization.Serializable

/**
 * Private, so only code in this file can build or serialize it.
 */
@Serializable
private data class RegisterRequest(
    val email: String,
    val password: String,
    val name: String
)
