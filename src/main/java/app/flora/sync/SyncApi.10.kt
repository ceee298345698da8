package app.flora.sync

import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import java.util.concurrent.CancellationException

class SyncApi {
    private val client = HttpClient {
        // JSON content negotiation lets setBody serialize the request objects.
        install(ContentNegotiation) {
            json()
        }
    }

    suspend fun createFamily(serverUrl: String, token: String, name: String): FamilyResult {
        // A blank token fails at once, with no network request made.
        if (token.isBlank()) return FamilyResult.Failure("Войдите в аккаунт")

        return try {
            val response = client.post {
                url("${normalizeServerUrl(serverUrl)}/api/v1/family")
                header(HttpHeaders.Authorization, "Bearer $token")
                contentType(ContentType.Application.Json)
                setBody(CreateFamilyRequest(name = name))
            }
            familyResult(response)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FamilyResult.Failure(networkError(e))
        }
    }

    suspend fun inviteFamily(serverUrl: String, token: String, email: String): FamilyResult {
        if (token.isBlank()) return FamilyResult.Failure("Войдите в аккаунт")

        return try {
            val response = client.post {
                url("${normalizeServerUrl(serverUrl)}/api/v1/family/invites")
                header(HttpHeaders.Authorization, "Bearer $token")
                contentType(ContentType.Application.Json)
                setBody(InviteFamilyRequest(email = email))
            }
            familyResult(response)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FamilyResult.Failure(networkError(e))
        }
    }

}
