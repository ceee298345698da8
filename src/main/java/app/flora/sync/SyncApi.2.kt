package app.flora.sync

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import java.util.concurrent.CancellationException

// HTTP client setup and the health and pull requests against the sync server.
class SyncApi {
    companion object {
        private const val ApiPrefix = "/api/v1"
    }

    private val client = HttpClient {
        // Non-2xx responses don't throw here, so health and pull must check the status themselves.
        expectSuccess = false
        install(ContentNegotiation) {
            json(Json {
                // Extra fields from the server are ignored rather than failing the decode.
                ignoreUnknownKeys = true
                encodeDefaults = true
            })
        }
        install(HttpTimeout) {
            requestTimeoutMillis = 20_000
            connectTimeoutMillis = 8_000
            socketTimeoutMillis = 20_000
        }
    }

    suspend fun health(serverUrl: String): Result<Unit> = runCatching {
        val response = client.get {
            url("${normalizeServerUrl(serverUrl)}/health")
        }
        check(response.status.value in 200..299) {
            "Сервер ответил ${response.status.value}"
        }
    }

    suspend fun pull(serverUrl: String, token: String): PullResult {
        // A blank token fails before any request is sent.
        if (token.isBlank()) return PullResult.Failure("Укажите токен")
        val response = try {
            client.get {
                url("${normalizeServerUrl(serverUrl)}$ApiPrefix/state")
                header(HttpHeaders.Authorization, "Bearer $token")
            }
        } catch (cancel: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of becoming a Failure.
            throw cancel
        } catch (e: Exception) {
            return PullResult.Failure(networkError(e))
        }
        return try {
            when (response.status) {
                // Decoding can throw on a malformed body, and the catch below reports that as a
                // Failure too.
                HttpStatusCode.OK -> PullResult.Success(response.body<RemoteState>())
                HttpStatusCode.NotFound -> PullResult.NotFound
                HttpStatusCode.Unauthorized -> PullResult.Failure("Неверный токен")
                else -> PullResult.Failure(serverError(response))
            }
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (e: Exception) {
            PullResult.Failure(networkError(e))
        }
    }
}
