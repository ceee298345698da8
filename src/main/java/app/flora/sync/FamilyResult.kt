/*
 * Result is either a FamilyResponse on success or a failure message string.
 */
package app.flora.sync

sealed interface FamilyResult {
    data class Success(val response: FamilyResponse) : FamilyResult
    data class Failure(val message: String) : FamilyResult
}
