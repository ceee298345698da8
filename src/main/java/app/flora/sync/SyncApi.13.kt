package app.flora.sync

import app.flora.data.FamilyState
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlinx.coroutines.CancellationException

class SyncApi {
    private val client = HttpClient(::configureClient)

    suspend fun pushFamilyState(
        serverUrl: String,
        token: String,
        baseRevision: Long,
        state: FamilyState,
        force: Boolean,
    ): FamilyPushResult {
        // A blank token fails fast, without sending any request.
        if (token.isBlank()) return FamilyPushResult.Failure("Войдите в аккаунт")
        return try {
            val response = client.put(
                buildString {
                    append(normalizeServerUrl(serverUrl))
                    append("/api/v1/family/state")
                    // The flag is appended only when forcing, so an ordinary push has no query
                    // string.
                    if (force) append("?force=true")
                },
            ) {
                header(HttpHeaders.Authorization, "Bearer $token")
                contentType(ContentType.Application.Json)
                setBody(FamilyPushRequest(baseRevision, state))
            }
            when (response.status) {
                HttpStatusCode.OK -> response.body<FamilyPushResponse>().let {
                    FamilyPushResult.Success(it.revision, it.updatedAt)
                }
                // On a revision conflict, report the server's current family state
                HttpStatusCode.Conflict -> when (val remote = fetchFamily(serverUrl, token)) {
                    is FamilyResult.Success -> FamilyPushResult.Conflict(remote.response)
                    is FamilyResult.Failure -> FamilyPushResult.Failure(remote.message)
                }
                HttpStatusCode.NotFound -> FamilyPushResult.Failure("Семья не найдена")
                else -> FamilyPushResult.Failure(serverError(response))
            }
        } catch (error: CancellationException) {
            // Rethrown so coroutine cancellation still propagates; the catch-all below would
            // otherwise report it as a push failure.
            throw error
        } catch (error: Exception) {
            // Any other error, including a response body that fails to parse after a 200, becomes
            // a Failure instead of escaping to the caller.
            FamilyPushResult.Failure(networkError(error))
        }
    }
}
