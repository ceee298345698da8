package app.flora.sync

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import java.util.concurrent.CancellationException

// The login call posts credentials as JSON, maps the server status to a result,
// and wraps network failures; cancellation is rethrown.
class SyncApi {
    private val client: HttpClient = HttpClient {
        configureClient()
    }

    suspend fun login(serverUrl: String, email: String, password: String): Result<AuthSession> {
        return try {
            val response = client.post("${normalizeServerUrl(serverUrl)}/api/v1/auth/login") {
                contentType(ContentType.Application.Json)
                setBody(LoginRequest(email = email, password = password))
            }

            when (response.status) {
                // Both 200 and 201 count as success. If the body does not decode as AuthSession,
                // that exception is caught below and reported through networkError.
                HttpStatusCode.Created, HttpStatusCode.OK -> Result.success(response.body<AuthSession>())
                HttpStatusCode.Conflict -> Result.failure(IllegalStateException("Аккаунт с таким email уже существует"))
                HttpStatusCode.Unauthorized -> Result.failure(IllegalStateException("Неверный email или пароль"))
                HttpStatusCode.BadRequest -> Result.failure(IllegalStateException("Проверьте email и пароль (минимум 8 символов)"))
                else -> Result.failure(IllegalStateException(serverError(response)))
            }
        } catch (error: CancellationException) {
            // Rethrown before the general catch below, so coroutine cancellation propagates
            // instead of becoming a failed Result.
            throw error
        } catch (error: Exception) {
            // Any non-cancellation exception from the request, decoding or message building ends
            // here as a failure.
            Result.failure(IllegalStateException(networkError(error)))
        }
    }

}
