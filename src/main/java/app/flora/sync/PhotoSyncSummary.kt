package app.flora.sync

/**
 * Tally of one photo-transfer pass. "Missing" means a referenced photo the
 * source side does not have; "failed" means the transfer or the local store
 * broke.
 */
data class PhotoSyncSummary(
    val uploaded: Int = 0,
    val downloaded: Int = 0,
    val missing: Int = 0,
    val failed: Int = 0,
) {
    /**
     * Missing photos alone do not count as a problem.
     */
    val hasProblems: Boolean get() = failed > 0
}
