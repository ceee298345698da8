package app.flora.sync

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.http.HttpHeaders
import java.util.concurrent.CancellationException

// Family invite accept and family leave requests, which send an authorized POST to the server
// and turn the response into a result.
// Members used here but declared elsewhere in this class:
//   fun configureClient(config: HttpClientConfig<*>): Unit
//   private suspend fun familyResult(response: HttpResponse): FamilyResult
//   private suspend fun serverError(response: HttpResponse): String
//   private fun networkError(error: Exception): String
class SyncApi {
    private val client = HttpClient(::configureClient)

    suspend fun acceptFamilyInvite(
        serverUrl: String,
        token: String,
        inviteId: String,
    ): FamilyResult {
        // A blank token fails at once without sending a request, using the same message as
        // leaveFamily.
        if (token.isBlank()) return FamilyResult.Failure("Войдите в аккаунт")
        return try {
            val response = client.post("${normalizeServerUrl(serverUrl)}/api/v1/family/invites/$inviteId/accept") {
                header(HttpHeaders.Authorization, "Bearer $token")
            }
            familyResult(response)
        } catch (cause: CancellationException) {
            // Rethrown so coroutine cancellation keeps propagating; otherwise the general
            // Exception catch below would turn it into a Failure.
            throw cause
        } catch (cause: Exception) {
            FamilyResult.Failure(networkError(cause))
        }
    }

    suspend fun leaveFamily(serverUrl: String, token: String): Result<Unit> {
        if (token.isBlank()) return Result.failure(IllegalStateException("Войдите в аккаунт"))
        return try {
            val response = client.post("${normalizeServerUrl(serverUrl)}/api/v1/family/leave") {
                header(HttpHeaders.Authorization, "Bearer $token")
            }
            // Any 2xx status counts as success and its body is never read; other statuses go to
            // serverError.
            if (response.status.value in 200..299) {
                Result.success(Unit)
            } else {
                Result.failure(IllegalStateException(serverError(response)))
            }
        } catch (cause: CancellationException) {
            // Cancellation must escape here too rather than become Result.failure.
            throw cause
        } catch (cause: Exception) {
            Result.failure(IllegalStateException(networkError(cause)))
        }
    }

}
