package app.flora.sync

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import java.util.concurrent.CancellationException

class SyncApi {
    private val client: HttpClient = HttpClient { clientLambda0(this) }

    // Fetches the catalog and maps the outcome to a result.
    suspend fun catalog(serverUrl: String): CatalogResult =
        try {
            val response = client.get("${serverUrl.normalizeServerUrl()}/api/v1/catalog")
            // Only 2xx statuses count as success.
            if (response.status.value in 200..299) {
                CatalogResult.Success(response.body())
            } else {
                CatalogResult.Failure(serverError(response))
            }
        } catch (error: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being reported as a network
            // Failure by the catch below.
            throw error
        } catch (error: Exception) {
            CatalogResult.Failure(networkError(error))
        }
}
