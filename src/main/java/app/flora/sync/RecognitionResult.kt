/*
 * Outcome of a recognition call: either a parsed response or a failure message.
 */
package app.flora.sync

sealed interface RecognitionResult {
    data class Success(val response: RecognitionResponse) : RecognitionResult
    data class Failure(val message: String) : RecognitionResult
}
