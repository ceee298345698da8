package app.flora.sync

import app.flora.data.AppData
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.compression.ContentEncoding as ClientContentEncoding
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.header
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import java.util.concurrent.CancellationException

data class PushResponse(val revision: Long)

sealed class PullResult {
    data class Success(val state: RemoteState) : PullResult()
    data object NotFound : PullResult()
    data class Failure(val message: String) : PullResult()
}

sealed class PushResult {
    data class Success(val revision: Long) : PushResult()
    data class Conflict(val remote: RemoteState) : PushResult()
    data class Failure(val message: String) : PushResult()
}

/**
 * Клиент HTTP-синхронизации. Сетевые ошибки при отправке превращаются
 * в [PushResult.Failure], а не выбрасываются исключением.
 */
class SyncApi {

    private val client = HttpClient {
        install(ContentNegotiation) { json(syncJson) }
        install(ClientContentEncoding) { gzip() }
        // Оба таймаута задаются одной константой.
        install(HttpTimeout) {
            connectTimeoutMillis = SYNC_TIMEOUT_MS
            socketTimeoutMillis = SYNC_TIMEOUT_MS
        }
    }

    suspend fun push(
        serverUrl: String,
        token: String,
        baseRevision: Long,
        data: AppData,
        force: Boolean
    ): PushResult {
        // A blank token is rejected before any request is sent.
        if (token.isBlank()) return PushResult.Failure("Укажите токен")
        return try {
            val endpoint = buildString {
                append(normalizeServerUrl(serverUrl)).append("/api/v1/state")
                // force is sent as a query flag while baseRevision still goes in the body. The
                // server decides what force overrides.
                if (force) append("?force=true")
            }
            val response = client.put(endpoint) {
                header("Authorization", "Bearer $token")
                contentType(ContentType.Application.Json)
                setBody(PushRequest(baseRevision = baseRevision, data = data))
            }
            when (response.status) {
                // Only 200 counts as success. Any other 2xx status falls through to serverError.
                HttpStatusCode.OK -> PushResult.Success(response.body<PushResponse>().revision)
                // A 409 costs a second request. Conflict is returned only when that pull succeeds,
                // so it always carries the server's current state. Any pull failure becomes a
                // Failure.
                HttpStatusCode.Conflict -> {
                    // При конфликте догружаем актуальное состояние сервера.
                    when (val pulled = pull(serverUrl, token)) {
                        is PullResult.Success -> PushResult.Conflict(pulled.state)
                        is PullResult.Failure ->
                            PushResult.Failure("Конфликт версий: ${pulled.message}")
                        PullResult.NotFound ->
                            PushResult.Failure("Конфликт версий, но данные сервера не найдены")
                    }
                }
                HttpStatusCode.Unauthorized -> PushResult.Failure("Неверный токен")
                else -> PushResult.Failure(serverError(response))
            }
        } catch (e: CancellationException) {
            // Rethrow coroutine cancellation before the generic catch below, so a cancelled push
            // stops instead of being reported as a Failure.
            throw e
        } catch (e: Exception) {
            PushResult.Failure(networkError(e))
        }
    }

    fun close() {
        client.close()
    }

    /**
     * When the server gives no message, only the numeric status is shown, e.g. "Ошибка сервера:
     * 500".
     */
    private suspend fun serverError(response: HttpResponse): String {
        val detail = serverMessage(response)
        return if (detail != null) {
            "Ошибка сервера: ${response.status.value} ($detail)"
        } else {
            "Ошибка сервера: ${response.status.value}"
        }
    }

}
