/*
 * Sealed push outcome: Success with a revision, Conflict with RemoteState, or Failure with a
 * message.
 */
package app.flora.sync

sealed interface PushResult {
    data class Success(val revision: Long) : PushResult
    data class Conflict(val state: RemoteState) : PushResult
    data class Failure(val message: String) : PushResult
}
