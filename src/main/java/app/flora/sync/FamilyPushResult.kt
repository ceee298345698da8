/*
 * A push outcome is one of three cases: Success with revision and time, Conflict holding a
 * FamilyResponse, or Failure with a message.
 */
package app.flora.sync

sealed interface FamilyPushResult {
    data class Success(val revision: Long, val updatedAt: Long) : FamilyPushResult
    data class Conflict(val response: FamilyResponse) : FamilyPushResult
    data class Failure(val message: String) : FamilyPushResult
}
