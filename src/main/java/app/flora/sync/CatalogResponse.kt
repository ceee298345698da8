package app.flora.sync

import app.flora.data.Species
import kotlinx.serialization.Serializable

/** Version of the species catalog together with its species. */
@Serializable
data class CatalogResponse(val version: String, val species: List<Species>)
