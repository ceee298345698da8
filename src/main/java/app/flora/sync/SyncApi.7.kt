package app.flora.sync

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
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
            // Unknown keys are ignored so extra fields in server responses don't break decoding.
            json(Json { ignoreUnknownKeys = true })
        }
    }

    // Posts the registration data and maps the server's status codes to a Result.
    suspend fun register(serverUrl: String, email: String, password: String, name: String): Result<AuthSession> {
        return try {
            val response = client.post(normalizeServerUrl(serverUrl) + "/api/v1/auth/register") {
                contentType(ContentType.Application.Json)
                setBody(RegisterRequest(email, password, name))
            }
            when (response.status) {
                // Both 201 and 200 count as success; a body that fails to decode throws and is
                // reported through networkError below.
                HttpStatusCode.Created, HttpStatusCode.OK -> Result.success(response.body<AuthSession>())
                HttpStatusCode.Conflict -> Result.failure(IllegalStateException("Аккаунт с таким email уже существует"))
                HttpStatusCode.Unauthorized -> Result.failure(IllegalStateException("Неверный email или пароль"))
                HttpStatusCode.BadRequest -> Result.failure(IllegalStateException("Проверьте email и пароль (минимум 8 символов)"))
                else -> Result.failure(IllegalStateException(serverError(response)))
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation still propagates; otherwise the generic catch
            // below would turn it into a failed Result.
            throw e
        } catch (e: Exception) {
            Result.failure(IllegalStateException(networkError(e)))
        }
    }

}
