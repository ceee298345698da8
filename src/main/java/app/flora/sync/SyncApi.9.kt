package app.flora.sync

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlin.coroutines.cancellation.CancellationException

/** Результат загрузки сети: JSON сети либо сообщение о чужом пользователе. */
sealed interface PullResult {
    data class Network(
        val networkJson: String,
        val networkId: String?,
        val lastChangedAt: String?,
    ) : PullResult

    data class ForeignUser(val message: String) : PullResult
}

/** Ответ `GET /api/v1/family`. */
sealed interface FamilyResult {
    /** Сеть пользователя. */
    data class Found(val info: FamilyInfo) : FamilyResult

    /** Нет сети у этого пользователя. */
    data object Missing : FamilyResult

    /** Ошибка сервера или сети. */
    data class Failure(val message: String) : FamilyResult
}

/**
 * HTTP-клиент синхронизации с Flora Server. Токен в Authorization Bearer.
 */
class SyncApi {
    private val client = HttpClient {
        // Non-2xx statuses come back as normal responses instead of exceptions, so the status
        // checks below can turn them into user-facing messages.
        expectSuccess = false
        install(HttpTimeout) {
            requestTimeoutMillis = 60_000
            connectTimeoutMillis = 15_000
            socketTimeoutMillis = 60_000
        }
        install(WebSockets)
    }

    /** Регистрация на сервере. */
    suspend fun register(
        serverUrl: String,
        name: String,
        email: String,
        password: String,
    ): Result<AuthSession> = authRequest(
        serverUrl = serverUrl,
        path = "/api/v1/auth/register",
        body = RegisterRequest(name = name, email = email, password = password),
    )

    /**
     * Inline and reified so setBody keeps the concrete request type for serialization.
     */
    private suspend inline fun <reified T> authRequest(
        serverUrl: String,
        path: String,
        body: T,
    ): Result<AuthSession> = try {
        val response = client.post(normalizeServerUrl(serverUrl) + path) {
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        when (response.status) {
            // Both 201 and 200 carry a session body.
            HttpStatusCode.Created, HttpStatusCode.OK -> Result.success(response.body<AuthSession>())
            HttpStatusCode.Conflict -> Result.failure(IllegalStateException("Аккаунт с таким email уже существует"))
            HttpStatusCode.Unauthorized -> Result.failure(IllegalStateException("Неверный email или пароль"))
            HttpStatusCode.BadRequest -> Result.failure(
                IllegalStateException("Проверьте email и пароль (минимум 8 символов)"),
            )
            else -> Result.failure(IllegalStateException(serverError(response)))
        }
    } catch (e: CancellationException) {
        // Cancellation must propagate; the generic catch below would otherwise turn a cancelled
        // coroutine into a failure result.
        throw e
    } catch (e: Exception) {
        // Only thrown errors get here; error statuses are handled in the when above.
        Result.failure(IllegalStateException(networkError(e)))
    }

    /** Данные семьи с сервера (`GET /api/v1/family`). */
    suspend fun fetchFamily(serverUrl: String, token: String): FamilyResult {
        // A blank token fails right away without a network request.
        if (token.isBlank()) {
            return FamilyResult.Failure("Войдите в аккаунт")
        }
        return try {
            val response = client.get(normalizeServerUrl(serverUrl) + "/api/v1/family") {
                header("Authorization", "Bearer $token")
            }
            familyResult(response)
        } catch (e: CancellationException) {
            // Rethrown for the same reason as in authRequest, so cancellation never becomes a
            // Failure.
            throw e
        } catch (e: Exception) {
            FamilyResult.Failure(networkError(e))
        }
    }

}
