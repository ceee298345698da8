/*
 * Wraps the sync server's HTTP API: health check, account state pull and push, catalog, image
 * recognition, photo upload and download, login and registration, and family membership and shared
 * family state. Requests share one Ktor client per instance. Each request builds its URL from
 * normalizeServerUrl, adds a bearer token where the endpoint needs one, and turns status codes
 * into sealed result types or Result values that carry user-facing messages. Transport errors
 * become text from networkError and unexpected statuses become text from serverError, while most
 * methods rethrow coroutine cancellation. A push that gets a revision conflict makes a follow-up
 * read, so the caller receives the server's current copy to merge, and close releases the client.
 */
package app.flora.sync

import app.flora.data.AppData
import app.flora.data.FamilyState
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.compression.ContentEncoding as ClientContentEncoding
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.timeout
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import java.util.concurrent.CancellationException

/** Request and socket timeout of every request, unless a call sets its own. */
private const val SYNC_TIMEOUT_MS = 30_000L

/** JSON of the sync server. */
private val syncJson = Json {
    // Keys the server sends that the data classes lack are skipped instead of failing decoding;
    // with encodeDefaults, properties left at their default values are still written into request
    // bodies.
    ignoreUnknownKeys = true
    encodeDefaults = true
}

/**
 * Клиент HTTP-синхронизации. Сетевые ошибки при отправке превращаются
 * в [PushResult.Failure], а не выбрасываются исключением.
 */
class SyncApi {
    /**
     * Only pull builds its path from ApiPrefix; the other methods spell the same prefix inline, so
     * changing the API version means editing both places.
     */
    companion object {
        private const val ApiPrefix = "/api/v1"
    }

    /**
     * One Ktor client per SyncApi instance, built by configureClient; no engine is named, so Ktor
     * uses the one available on the classpath. The instance owns this client and close() releases
     * it.
     */
    private val client = HttpClient(::configureClient)

    /** The one client setup that every request shares. */
    fun configureClient(config: HttpClientConfig<*>): Unit = with(config) {
        // Non-2xx statuses do not throw; each method reads response.status itself and maps codes
        // such as 401, 404 or 409 to its own result.
        expectSuccess = false
        install(ContentNegotiation) { json(syncJson) }
        // Advertises gzip to the server and transparently decodes gzip-encoded response bodies
        // before they are deserialized.
        install(ClientContentEncoding) { gzip() }
        // Оба таймаута задаются одной константой.
        install(HttpTimeout) {
            // Connecting is capped at 10 seconds. The per-call timeout blocks in recognize,
            // uploadPhoto and downloadPhoto raise only the request and socket limits, so this
            // connect limit still applies to them.
            connectTimeoutMillis = 10_000
            requestTimeoutMillis = SYNC_TIMEOUT_MS
            socketTimeoutMillis = SYNC_TIMEOUT_MS
        }
        install(WebSockets)
    }

    /**
     * Probes /health without a token. A non-2xx status makes check throw, and runCatching turns
     * that, a blank address or a transport error into Result.failure. For example, a 503 reply
     * gives a failure whose message contains 503.
     */
    suspend fun health(serverUrl: String): Result<Unit> = runCatching {
        val response = client.get {
            url("${normalizeServerUrl(serverUrl)}/health")
        }
        check(response.status.value in 200..299) {
            "Сервер ответил ${response.status.value}"
        }
    }

    /**
     * Reads the account state. A blank token fails before any request is made. A 200 decodes
     * RemoteState, a 404 is reported as NotFound rather than as an error, and a 401 is reported as
     * a wrong token.
     */
    suspend fun pull(serverUrl: String, token: String): PullResult {
        if (token.isBlank()) return PullResult.Failure("Укажите токен")
        // This first try covers only sending and receiving, so a connection error, or a blank
        // server address rejected by normalizeServerUrl inside the builder, returns a Failure
        // built by networkError.
        val response = try {
            client.get {
                url("${normalizeServerUrl(serverUrl)}$ApiPrefix/state")
                header(HttpHeaders.Authorization, "Bearer $token")
            }
        } catch (cancel: CancellationException) {
            // java.util.concurrent.CancellationException is the type thrown by coroutine
            // cancellation, so this catch has to precede the Exception catch; in the other order,
            // cancellation would come back as a network Failure.
            throw cancel
        } catch (e: Exception) {
            return PullResult.Failure(networkError(e))
        }
        // A second try covers decoding: a 200 whose body does not parse as RemoteState also
        // becomes a networkError Failure instead of escaping to the caller.
        return try {
            when (response.status) {
                HttpStatusCode.OK -> PullResult.Success(response.body<RemoteState>())
                HttpStatusCode.NotFound -> PullResult.NotFound
                HttpStatusCode.Unauthorized -> PullResult.Failure("Неверный токен")
                else -> PullResult.Failure(serverError(response))
            }
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (e: Exception) {
            PullResult.Failure(networkError(e))
        }
    }

    // Fetches the catalog and maps the outcome to a result.
    suspend fun catalog(serverUrl: String): CatalogResult =
        try {
            // No token is sent. Any 2xx decodes the body into the type CatalogResult.Success
            // expects, and any other status yields the code plus any server detail.
            val response = client.get("${normalizeServerUrl(serverUrl)}/api/v1/catalog")
            if (response.status.value in 200..299) {
                CatalogResult.Success(response.body())
            } else {
                CatalogResult.Failure(serverError(response))
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            CatalogResult.Failure(networkError(error))
        }

    suspend fun recognize(
        serverUrl: String,
        imageBytes: ByteArray,
    ): RecognitionResult {
        // An empty byte array is refused locally, so no request goes out without a photo.
        if (imageBytes.isEmpty()) {
            return RecognitionResult.Failure("Фото не выбрано.")
        }
        return try {
            val response = client.post("${normalizeServerUrl(serverUrl)}/api/v1/recognize") {
                // The image is sent as raw octet-stream bytes, not multipart; on 200 the reply is
                // decoded as RecognitionResponse.
                contentType(ContentType.Application.OctetStream)
                setBody(imageBytes)
                // Recognition can take much longer than ordinary requests.
                timeout {
                    requestTimeoutMillis = 90_000
                    socketTimeoutMillis = 90_000
                }
            }
            // 413, 422 and 503 get fixed user messages (too large, not recognized, temporarily
            // unavailable); other statuses fall back to serverError with the code and any server
            // detail.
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
            throw exception
        } catch (exception: Exception) {
            RecognitionResult.Failure(networkError(exception))
        }
    }

    /**
     * Uploads the photo bytes with a PUT to the server's photo endpoint,
     * authorized by the bearer token.
     */
    suspend fun uploadPhoto(
        serverUrl: String,
        token: String,
        fileName: String,
        bytes: ByteArray,
    ): Result<Unit> {
        // A blank token fails with IllegalStateException before the body is sent.
        if (token.isBlank()) {
            return Result.failure(IllegalStateException("Не указан токен"))
        }
        return try {
            val response = client.put(
                urlString = "${normalizeServerUrl(serverUrl)}/api/v1/photos/$fileName",
            ) {
                header(HttpHeaders.Authorization, "Bearer $token")
                contentType(ContentType.Application.OctetStream)
                setBody(bytes)
                // The upload gets 60-second request and socket limits, twice the client default,
                // while the connect limit stays at 10 seconds.
                timeout {
                    requestTimeoutMillis = 60_000L
                    socketTimeoutMillis = 60_000L
                }
            }
            // Any 2xx counts as stored. Failures carry serverError or networkError text inside an
            // IllegalStateException, so callers read the message from the exception.
            if (response.status.value in 200..299) Result.success(Unit)
            else Result.failure(IllegalStateException(serverError(response)))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(IllegalStateException(networkError(error)))
        }
    }

    /**
     * Fetches a stored photo. The success value is either the raw bytes or null when the file is
     * absent, so callers handle three outcomes: bytes, null and failure.
     */
    suspend fun downloadPhoto(
        serverUrl: String,
        token: String,
        fileName: String,
    ): Result<ByteArray?> {
        if (token.isBlank()) return Result.failure(IllegalStateException("Не указан токен"))

        return try {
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
                // The body is read directly as a ByteArray, so no JSON decoding is applied to the
                // photo.
                HttpStatusCode.OK -> Result.success(response.body<ByteArray>())
                HttpStatusCode.NotFound -> Result.success(null)
                else -> Result.failure(IllegalStateException(serverError(response)))
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(IllegalStateException(networkError(error)))
        }
    }

    /**
     * Returns the signed-in user's id and name. Unlike the other methods, a blank token fails with
     * IllegalArgumentException, and caught exceptions are returned as they are instead of being
     * rewrapped with networkError text.
     */
    suspend fun me(serverUrl: String, token: String): Result<UserInfo> {
        if (token.isBlank()) {
            return Result.failure(IllegalArgumentException("Укажите токен"))
        }

        return try {
            val response = client.get(normalizeServerUrl(serverUrl) + "/api/v1/me") {
                header(HttpHeaders.Authorization, "Bearer $token")
            }

            if (response.status.value !in 200..299) {
                // error() throws IllegalStateException with the serverError text, and the catch
                // below returns it as the failure; for example, a 401 with no JSON body yields the
                // plain status-code message.
                error(serverError(response))
            }

            Result.success(response.body<UserInfo>())
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    /**
     * Posts the credentials as a JSON LoginRequest and maps statuses the same way authRequest
     * does: 200 or 201 decode an AuthSession, 409, 401 and 400 get fixed messages, and other
     * statuses use serverError.
     */
    suspend fun login(serverUrl: String, email: String, password: String): Result<AuthSession> {
        return try {
            val response = client.post("${normalizeServerUrl(serverUrl)}/api/v1/auth/login") {
                contentType(ContentType.Application.Json)
                setBody(LoginRequest(email = email, password = password))
            }

            when (response.status) {
                HttpStatusCode.Created, HttpStatusCode.OK -> Result.success(response.body<AuthSession>())
                HttpStatusCode.Conflict -> Result.failure(IllegalStateException("Аккаунт с таким email уже существует"))
                HttpStatusCode.Unauthorized -> Result.failure(IllegalStateException("Неверный email или пароль"))
                HttpStatusCode.BadRequest -> Result.failure(IllegalStateException("Проверьте email и пароль (минимум 8 символов)"))
                else -> Result.failure(IllegalStateException(serverError(response)))
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(IllegalStateException(networkError(error)))
        }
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
     * Used by register. It is inline and reified so that setBody keeps the concrete type of body
     * and can serialize it as JSON; a non-reified generic would lose that type information.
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
            HttpStatusCode.Created, HttpStatusCode.OK -> Result.success(response.body<AuthSession>())
            HttpStatusCode.Conflict -> Result.failure(IllegalStateException("Аккаунт с таким email уже существует"))
            HttpStatusCode.Unauthorized -> Result.failure(IllegalStateException("Неверный email или пароль"))
            HttpStatusCode.BadRequest -> Result.failure(
                IllegalStateException("Проверьте email и пароль (минимум 8 символов)"),
            )
            else -> Result.failure(IllegalStateException(serverError(response)))
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Transport errors and a blank server address both come back as a failure carrying
        // networkError text.
        Result.failure(IllegalStateException(networkError(e)))
    }

    /** Данные семьи с сервера (`GET /api/v1/family`). */
    suspend fun fetchFamily(serverUrl: String, token: String): FamilyResult {
        // The family calls fail with the sign-in message on a blank token, before any request is
        // made.
        if (token.isBlank()) {
            return FamilyResult.Failure("Войдите в аккаунт")
        }
        return try {
            val response = client.get(normalizeServerUrl(serverUrl) + "/api/v1/family") {
                header("Authorization", "Bearer $token")
            }
            // The status mapping is shared with createFamily, inviteFamily and acceptFamilyInvite
            // through familyResult.
            familyResult(response)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FamilyResult.Failure(networkError(e))
        }
    }

    suspend fun createFamily(serverUrl: String, token: String, name: String): FamilyResult {
        if (token.isBlank()) return FamilyResult.Failure("Войдите в аккаунт")

        return try {
            val response = client.post {
                url("${normalizeServerUrl(serverUrl)}/api/v1/family")
                header(HttpHeaders.Authorization, "Bearer $token")
                contentType(ContentType.Application.Json)
                // The body is a JSON CreateFamilyRequest with only the family name; the family
                // data comes back through familyResult on 200 or 201.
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
                // Invites by email address. A 409 here shows the server's own message when the
                // body carries one.
                setBody(InviteFamilyRequest(email = email))
            }
            familyResult(response)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FamilyResult.Failure(networkError(e))
        }
    }

    suspend fun acceptFamilyInvite(
        serverUrl: String,
        token: String,
        inviteId: String,
    ): FamilyResult {
        if (token.isBlank()) return FamilyResult.Failure("Войдите в аккаунт")
        return try {
            // inviteId goes into the path and no body is sent; a 403 maps to the message that the
            // invite belongs to another email.
            val response = client.post("${normalizeServerUrl(serverUrl)}/api/v1/family/invites/$inviteId/accept") {
                header(HttpHeaders.Authorization, "Bearer $token")
            }
            familyResult(response)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            FamilyResult.Failure(networkError(cause))
        }
    }

    /**
     * Leaving reports only success or failure. Any 2xx counts as success, and no family data is
     * returned.
     */
    suspend fun leaveFamily(serverUrl: String, token: String): Result<Unit> {
        if (token.isBlank()) return Result.failure(IllegalStateException("Войдите в аккаунт"))
        return try {
            val response = client.post("${normalizeServerUrl(serverUrl)}/api/v1/family/leave") {
                header(HttpHeaders.Authorization, "Bearer $token")
            }
            if (response.status.value in 200..299) {
                Result.success(Unit)
            } else {
                Result.failure(IllegalStateException(serverError(response)))
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            Result.failure(IllegalStateException(networkError(cause)))
        }
    }

    suspend fun cancelFamilyInvite(
        serverUrl: String,
        token: String,
        inviteId: String,
    ): Result<Unit> {
        if (token.isBlank()) return Result.failure(IllegalStateException("Войдите в аккаунт"))
        return try {
            val url = normalizeServerUrl(serverUrl) + "/api/v1/family/invites/" + inviteId
            // Deletes the invite by id. The range 200 until 300 is the same 2xx range the other
            // methods test with 200..299.
            val response = client.delete(url) { header(HttpHeaders.Authorization, "Bearer $token") }
            if (response.status.value in 200 until 300) {
                Result.success(Unit)
            } else {
                Result.failure(IllegalStateException(serverError(response)))
            }
        } catch (e: CancellationException) {
            // Coroutine cancellation must propagate instead of becoming a failed result
            throw e
        } catch (e: Exception) {
            Result.failure(IllegalStateException(networkError(e)))
        }
    }

    /**
     * Uploads the shared family state together with baseRevision. ?force=true is appended only
     * when force is set, and a 200 returns the new revision and update time from
     * FamilyPushResponse.
     */
    suspend fun pushFamilyState(
        serverUrl: String,
        token: String,
        baseRevision: Long,
        state: FamilyState,
        force: Boolean = false,
    ): FamilyPushResult {
        if (token.isBlank()) return FamilyPushResult.Failure("Войдите в аккаунт")
        return try {
            val response = client.put(
                buildString {
                    append(normalizeServerUrl(serverUrl))
                    append("/api/v1/family/state")
                    if (force) append("?force=true")
                },
            ) {
                header(HttpHeaders.Authorization, "Bearer $token")
                contentType(ContentType.Application.Json)
                setBody(FamilyPushRequest(baseRevision, state))
            }
            // Only 200 counts as success here, not 201. On 409, a second request through
            // fetchFamily reads the current family for the caller to merge, and if that read
            // fails, its failure becomes the push failure. 401 has no branch of its own and
            // reaches serverError.
            when (response.status) {
                HttpStatusCode.OK -> response.body<FamilyPushResponse>().let {
                    FamilyPushResult.Success(it.revision, it.updatedAt)
                }
                // On a revision conflict, report the server's current family state
                HttpStatusCode.Conflict -> when (val remote = fetchFamily(serverUrl, token)) {
                    is FamilyResult.Success -> FamilyPushResult.Conflict(remote.response)
                    is FamilyResult.Failure -> FamilyPushResult.Failure(remote.message)
                }
                HttpStatusCode.NotFound -> FamilyPushResult.Failure("Семья не найдена")
                else -> FamilyPushResult.Failure(serverError(response))
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            FamilyPushResult.Failure(networkError(error))
        }
    }

    /**
     * Maps a family response. 200 or 201 decode the body into the type FamilyResult.Success takes;
     * 401, 403 and 404 get fixed messages; 409 prefers the server's message and otherwise uses a
     * generic conflict text.
     */
    private suspend fun familyResult(response: HttpResponse): FamilyResult {
        return when (response.status) {
            HttpStatusCode.OK, HttpStatusCode.Created -> FamilyResult.Success(response.body())
            HttpStatusCode.Unauthorized -> FamilyResult.Failure("Войдите в аккаунт")
            HttpStatusCode.Forbidden -> FamilyResult.Failure("Приглашение для другого email")
            HttpStatusCode.NotFound -> FamilyResult.Failure("Семья не найдена")
            HttpStatusCode.Conflict -> FamilyResult.Failure(serverMessage(response) ?: "Конфликт семейных данных")
            else -> FamilyResult.Failure(serverError(response))
        }
    }

    /**
     * Sends the whole AppData with baseRevision, and force appends ?force=true to the query. A 200
     * yields the new revision from PushResponse.
     */
    suspend fun push(
        serverUrl: String,
        token: String,
        baseRevision: Long,
        data: AppData,
        force: Boolean = false
    ): PushResult {
        if (token.isBlank()) return PushResult.Failure("Укажите токен")
        return try {
            val endpoint = buildString {
                append(normalizeServerUrl(serverUrl)).append("/api/v1/state")
                if (force) append("?force=true")
            }
            val response = client.put(endpoint) {
                header("Authorization", "Bearer $token")
                contentType(ContentType.Application.Json)
                setBody(PushRequest(baseRevision = baseRevision, data = data))
            }
            when (response.status) {
                HttpStatusCode.OK -> PushResult.Success(response.body<PushResponse>().revision)
                // pull's three outcomes become Conflict carrying the server state, a Failure
                // prefixed as a version conflict, or a Failure saying the server has no data. For
                // example, a pull that times out yields the conflict prefix followed by the
                // networkError text.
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
            throw e
        } catch (e: Exception) {
            PushResult.Failure(networkError(e))
        }
    }

    /**
     * Closes the client owned by this instance; call it once when this SyncApi is no longer used.
     */
    fun close() {
        client.close()
    }

    /**
     * Builds the message for an unexpected status. For example, a 500 whose ApiError body has
     * message "disk full" gives code 500 followed by "(disk full)", while a body that does not
     * parse gives just the code.
     */
    private suspend fun serverError(response: HttpResponse): String {
        val detail = serverMessage(response)
        return if (detail != null) {
            "Ошибка сервера: ${response.status.value} ($detail)"
        } else {
            "Ошибка сервера: ${response.status.value}"
        }
    }

    /** Сообщение сервера из тела ответа: message, иначе error. */
    private suspend fun serverMessage(response: HttpResponse): String? {
        // runCatching around the body read means an empty or non-JSON error body yields null
        // instead of throwing.
        val error = runCatching { response.body<ApiError>() }.getOrNull()
        return error?.message ?: error?.error
    }

    /**
     * Uses the exception's message when there is one; a null message falls back to a hint to check
     * the address and the local network.
     */
    private fun networkError(error: Exception): String =
        "Не удалось подключиться: ${error.message ?: "проверьте адрес и локальную сеть"}"
}

/**
 * Turns user input into a base URL with no trailing slash. It trims spaces and trailing slashes
 * first, and a blank result throws IllegalArgumentException, which the callers' try blocks turn
 * into a networkError failure.
 */
fun normalizeServerUrl(rawServerUrl: String): String {
    val input = rawServerUrl.trim().trimEnd('/')
    require(input.isNotBlank()) { "Укажите адрес сервера" }

    return if (
        input.startsWith("http://") ||
        input.startsWith("https://")
    ) {
        input
    } else if (input.contains(":")) {
        "http://$input"
    } else {
        "https://$input"
    }
}

fun mediaUrl(serverUrl: String, path: String): String? {
    if (path.isBlank()) return null
    if (path.startsWith("http://") || path.startsWith("https://")) return path
    // Checking for blank here returns null instead of letting normalizeServerUrl throw on an unset
    // address.
    val base = serverUrl.takeIf { it.isNotBlank() } ?: return null
    return "${normalizeServerUrl(base)}/media/${path.trimStart('/')}"
}
