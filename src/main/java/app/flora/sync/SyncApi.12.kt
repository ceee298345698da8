package app.flora.sync

import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.delete
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import java.util.concurrent.CancellationException

class SyncApi {
    private val json = Json {
        // Extra fields from the server are ignored instead of failing decoding.
        ignoreUnknownKeys = true
    }

    private val client = HttpClient {
        install(ContentNegotiation) { json(json) }
    }

    suspend fun cancelFamilyInvite(
        serverUrl: String,
        token: String,
        inviteId: String,
    ): Result<Unit> {
        // A blank token fails fast without sending a request.
        if (token.isBlank()) return Result.failure(IllegalStateException("Войдите в аккаунт"))
        return try {
            val url = normalizeServerUrl(serverUrl) + "/api/v1/family/invites/" + inviteId
            val response = client.delete(url) { header(HttpHeaders.Authorization, "Bearer $token") }
            // Any 2xx, including an empty 204, counts as success; the body is never read.
            if (response.status.value in 200 until 300) {
                Result.success(Unit)
            } else {
                Result.failure(IllegalStateException(serverError(response)))
            }
        } catch (e: CancellationException) {
            // Coroutine cancellation must propagate instead of becoming a failed result
            throw e
        } catch (e: Exception) {
            // Network and URL errors become a failed result instead of being thrown.
            Result.failure(IllegalStateException(networkError(e)))
        }
    }

}
