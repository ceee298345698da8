package app.flora.sync

import kotlinx.serialization.Serializable

/**
 * Serializes to one name field.
 */
@Serializable internal data class CreateFamilyRequest(val name: String)
