package app.flora.sync

import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType

class SyncApi {

    private val client = HttpClient {
        configureClient()
    }

    /**
     * Uploads the photo bytes with a PUT to the server's photo endpoint,
     * authorized by the bearer token.
     */
    suspend fun uploadPhoto(
        serverUrl: String,
        token: String,
        fileName: String,
        bytes: ByteArray,
    ): Result<Unit> {
        // A blank token fails at once, before any request is sent.
        if (token.isBlank()) {
            return Result.failure(IllegalStateException("Не указан токен"))
        }
        return try {
            val response = client.put(
                urlString = "${normalizeServerUrl(serverUrl)}/api/v1/photos/$fileName",
            ) {
                header(HttpHeaders.Authorization, "Bearer $token")
                contentType(ContentType.Application.OctetStream)
                setBody(bytes)
                // Each upload allows 60 seconds for the whole request and for socket inactivity.
                timeout {
                    requestTimeoutMillis = 60_000L
                    socketTimeoutMillis = 60_000L
                }
            }
            // Only 2xx statuses count as success; any other status becomes a failure.
            if (response.status.value in 200..299) Result.success(Unit)
            else Result.failure(IllegalStateException(serverError(response)))
        } catch (error: kotlin.coroutines.cancellation.CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(IllegalStateException(networkError(error)))
        }
    }

}
