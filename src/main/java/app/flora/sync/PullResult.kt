package app.flora.sync

/** Outcome of pulling the remote sync state. */
sealed interface PullResult {
    data class Success(val state: RemoteState) : PullResult

    /**
     * Kept separate from Failure so callers can react differently to each case.
     */
    data object NotFound : PullResult

    data class Failure(val message: String) : PullResult
}
