package app.flora.sync

/** Result of fetching the species catalog. */
sealed interface CatalogResult {
    data class Success(val response: CatalogResponse) : CatalogResult
    /**
     * Failure holds only a message, so callers never get a partial catalog.
     */
    data class Failure(val message: String) : CatalogResult
}
