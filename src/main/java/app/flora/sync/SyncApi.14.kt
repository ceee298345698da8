package app.flora.sync

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpStatusCode

class SyncApi {

    private suspend fun familyResult(response: HttpResponse): FamilyResult {
        return when (response.status) {
            // Only 200 and 201 deserialize the body; every other status becomes a Failure.
            HttpStatusCode.OK, HttpStatusCode.Created -> FamilyResult.Success(response.body())
            HttpStatusCode.Unauthorized -> FamilyResult.Failure("Войдите в аккаунт")
            HttpStatusCode.Forbidden -> FamilyResult.Failure("Приглашение для другого email")
            HttpStatusCode.NotFound -> FamilyResult.Failure("Семья не найдена")
            // A conflict shows the server's own message and falls back to the fixed text only when
            // serverMessage returns null.
            HttpStatusCode.Conflict -> FamilyResult.Failure(serverMessage(response) ?: "Конфликт семейных данных")
            else -> FamilyResult.Failure(serverError(response))
        }
    }
}
