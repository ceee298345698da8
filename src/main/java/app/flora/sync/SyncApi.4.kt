package app.flora.sync

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.timeout
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import java.util.concurrent.CancellationException

class SyncApi {
    private val client = HttpClient {
        install(ContentNegotiation) {
            // Response fields the client doesn't model are skipped instead of failing decoding.
            json(Json { ignoreUnknownKeys = true })
        }

        install(HttpTimeout) {
            connectTimeoutMillis = 10_000
            requestTimeoutMillis = 30_000
            socketTimeoutMillis = 30_000
        }
    }

    suspend fun recognize(
        serverUrl: String,
        imageBytes: ByteArray,
    ): RecognitionResult {
        // Empty input returns a Failure without sending any request.
        if (imageBytes.isEmpty()) {
            return RecognitionResult.Failure("Фото не выбрано.")
        }
        return try {
            val response = client.post("${normalizeServerUrl(serverUrl)}/api/v1/recognize") {
                contentType(ContentType.Application.OctetStream)
                setBody(imageBytes)
                // Recognition can take much longer than ordinary requests.
                timeout {
                    // These override the client-wide 30 s limits for this call only; the 10 s
                    // connect timeout still applies.
                    requestTimeoutMillis = 90_000
                    socketTimeoutMillis = 90_000
                }
            }
            when (response.status) {
                HttpStatusCode.OK ->
                    RecognitionResult.Success(response.body<RecognitionResponse>())
                HttpStatusCode.PayloadTooLarge ->
                    RecognitionResult.Failure("Фото слишком большое. Выберите изображение до 12 МБ.")
                HttpStatusCode.UnprocessableEntity ->
                    RecognitionResult.Failure("Не удалось распознать растение. Попробуйте другое фото.")
                HttpStatusCode.ServiceUnavailable ->
                    RecognitionResult.Failure("Распознавание временно недоступно.")
                else ->
                    RecognitionResult.Failure(serverError(response))
            }
        } catch (exception: CancellationException) {
            // Must come before the general catch: CancellationException is an Exception, so
            // without this rethrow a cancelled coroutine would be returned as a Failure instead of
            // stopping.
            throw exception
        } catch (exception: Exception) {
            // Any other error, including timeouts and response decoding failures, becomes a
            // Failure instead of propagating.
            RecognitionResult.Failure(networkError(exception))
        }
    }
}
