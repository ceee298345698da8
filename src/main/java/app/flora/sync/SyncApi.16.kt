package app.flora.sync

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse

// Turns a server response or a network failure into the message shown to the user.
class SyncApi {
    /** Сообщение сервера из тела ответа: message, иначе error. */
    private suspend fun serverMessage(response: io.ktor.client.statement.HttpResponse): String? {
        // A body that doesn't parse as ApiError gives null instead of throwing.
        val error = runCatching { response.body<ApiError>() }.getOrNull()
        return error?.message ?: error?.error
    }

    /**
     * An exception with no message gets a fixed hint instead.
     */
    private fun networkError(error: Exception): String =
        "Не удалось подключиться: ${error.message ?: "проверьте адрес и локальную сеть"}"
}
