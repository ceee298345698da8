package app.flora.sync

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode

import java.util.concurrent.CancellationException

class SyncApi {
    private val client = HttpClient(::configureClient)

    suspend fun downloadPhoto(
        serverUrl: String,
        token: String,
        fileName: String,
    ): Result<ByteArray?> {
        if (token.isBlank()) return Result.failure(IllegalStateException("Не указан токен"))

        return try {
            // A blank server address throws here and is returned as a failure below.
            val url = normalizeServerUrl(serverUrl) + "/api/v1/photos/$fileName"
            val response: HttpResponse = client.get(url) {
                header(HttpHeaders.Authorization, "Bearer $token")
                timeout {
                    requestTimeoutMillis = 60_000
                    socketTimeoutMillis = 60_000
                }
            }

            // 404 means the photo is absent, which is not an error.
            when (response.status) {
                HttpStatusCode.OK -> Result.success(response.body<ByteArray>())
                HttpStatusCode.NotFound -> Result.success(null)
                else -> Result.failure(IllegalStateException(serverError(response)))
            }
        } catch (error: CancellationException) {
            // Rethrow cancellation so the coroutine still stops. Otherwise the generic catch below
            // would turn it into a failure Result.
            throw error
        } catch (error: Exception) {
            Result.failure(IllegalStateException(networkError(error)))
        }
    }

    suspend fun me(serverUrl: String, token: String): Result<UserInfo> {
        if (token.isBlank()) {
            return Result.failure(IllegalArgumentException("Укажите токен"))
        }

        return try {
            val response = client.get(normalizeServerUrl(serverUrl) + "/api/v1/me") {
                header(HttpHeaders.Authorization, "Bearer $token")
            }

            // The thrown IllegalStateException is caught below and returned as a failure.
            if (response.status.value !in 200..299) {
                error(serverError(response))
            }

            Result.success(response.body<UserInfo>())
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

}

fun normalizeServerUrl(rawServerUrl: String): String {
    val input = rawServerUrl.trim().trimEnd('/')
    require(input.isNotBlank()) { "Укажите адрес сервера" }

    val normalized = if (
        input.startsWith("http://") ||
        input.startsWith("https://")
    ) {
        input
    } else if (input.contains(":")) {
        "http://$input"
    } else {
        "https://$input"
    }

    return normalized
}
