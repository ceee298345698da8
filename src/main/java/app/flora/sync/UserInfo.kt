package app.flora.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserInfo(@SerialName("") val id: String, val name: String)
