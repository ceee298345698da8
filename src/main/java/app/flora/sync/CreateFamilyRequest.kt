package app.flora.sync

import kotlinx.serialization.Serializable

/**
 * Private, so visible only in this file; serializes to one name field.
 */
@Serializable private data class CreateFamilyRequest(val name: String)
