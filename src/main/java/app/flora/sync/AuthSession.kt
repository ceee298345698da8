package app.flora.sync

import kotlinx.serialization.Serializable

/** Who the user is, plus their server token. */
@Serializable
data class AuthSession(val id: String, val name: String, val token: String)
