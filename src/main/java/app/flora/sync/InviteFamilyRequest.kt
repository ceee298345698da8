/*
 * Serializable request body holding a single email, visible only within this module.
 */
package app.flora.sync

import kotlinx.serialization.Serializable

@Serializable
internal data class InviteFamilyRequest(val email: String)
