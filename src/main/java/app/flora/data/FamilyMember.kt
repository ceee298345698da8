/*
 * Serializable family member record whose role defaults to "member" when absent from input.
 */
package app.flora.data

import kotlinx.serialization.Serializable

@Serializable
data class FamilyMember(
    val userId: String,
    val name: String,
    val email: String = "",
    val role: String = "member",
)
