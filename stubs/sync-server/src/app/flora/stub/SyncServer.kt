// Stand-in for the app's sync server: HTTP routes on the JDK's HttpServer, loopback only.
package app.flora.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

private const val API = "/api/v1/"
private const val JSON_TYPE = "application/json; charset=utf-8"
private const val BYTES_TYPE = "application/octet-stream"
private const val MAX_IMAGE_BYTES = 12 * 1024 * 1024

private val json = Json { ignoreUnknownKeys = true }

@Serializable
private data class ErrorBody(val error: String, val message: String)

@Serializable
private data class RegisterBody(val email: String, val password: String, val name: String = "")

@Serializable
private data class LoginBody(val email: String, val password: String)

@Serializable
private data class PushBody(val baseRevision: Long, val data: JsonObject)

@Serializable
private data class NameBody(val name: String)

@Serializable
private data class EmailBody(val email: String)

private class Reply(val status: Int, val body: ByteArray = ByteArray(0), val type: String = JSON_TYPE)

private inline fun <reified T> jsonReply(status: Int, value: T) =
    Reply(status, json.encodeToString(value).toByteArray())

class SyncServer(port: Int = 8080) {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    private val executor = Executors.newFixedThreadPool(4)
    private val store = Store()
    private val catalog = Catalog.load()

    /** The bound port: an ephemeral one when 0 was asked for. */
    val port: Int = http.address.port

    init {
        http.executor = executor
        http.createContext("/") { exchange -> handle(exchange) }
    }

    fun start(): SyncServer {
        http.start()
        return this
    }

    fun stop() {
        http.stop(0)
        executor.shutdownNow()
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val reply = try {
                route(exchange)
            } catch (e: ApiException) {
                jsonReply(e.status, ErrorBody(e.code, e.message.orEmpty()))
            } catch (e: Exception) {
                jsonReply(500, ErrorBody("internal", e.toString()))
            }
            if (reply.status != 204) exchange.responseHeaders.set("Content-Type", reply.type)
            exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1L else reply.body.size.toLong())
            if (reply.body.isNotEmpty()) exchange.responseBody.write(reply.body)
        } finally {
            exchange.close()
        }
    }

    private fun route(exchange: HttpExchange): Reply {
        val method = exchange.requestMethod
        val path = exchange.requestURI.rawPath
        if (method == "GET" && path == "/health") return jsonReply(200, mapOf("status" to "ok"))
        if (method == "GET" && path.startsWith("/media/")) return media(path.removePrefix("/media/"))
        if (!path.startsWith(API)) throw notFound()

        val route = path.removePrefix(API)
        when ("$method $route") {
            "POST auth/register" -> {
                val body = decode<RegisterBody>(exchange)
                return jsonReply(201, store.register(body.email, body.password, body.name))
            }
            "POST auth/login" -> {
                val body = decode<LoginBody>(exchange)
                return jsonReply(200, store.login(body.email, body.password))
            }
            "GET catalog" -> return Reply(200, catalog.response.toByteArray())
            "POST recognize" -> return recognize(exchange)
        }

        val user = store.userByToken(exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim())
        val force = exchange.requestURI.rawQuery?.split('&')?.contains("force=true") == true
        if (route.startsWith("photos/")) {
            val fileName = fileName(route.removePrefix("photos/"))
            return when (method) {
                "PUT" -> {
                    store.putPhoto(user, fileName, exchange.requestBody.readAllBytes())
                    Reply(204)
                }
                "GET" -> Reply(200, store.photo(user, fileName), BYTES_TYPE)
                else -> throw notFound()
            }
        }

        val inviteId = route.split('/').getOrNull(2).orEmpty()
        return when ("$method $route") {
            "GET me" -> jsonReply(200, MeReply(user.id, user.name))
            "GET state" -> jsonReply(200, store.state(user))
            "PUT state" -> {
                val body = decode<PushBody>(exchange)
                jsonReply(200, store.pushState(user, body.baseRevision, body.data, force))
            }
            "GET family" -> jsonReply(200, store.family(user))
            "POST family" -> jsonReply(201, store.createFamily(user, decode<NameBody>(exchange).name))
            "POST family/invites" -> jsonReply(200, store.invite(user, decode<EmailBody>(exchange).email))
            "DELETE family/invites/$inviteId" -> {
                store.cancelInvite(user, inviteId)
                Reply(204)
            }
            "POST family/invites/$inviteId/accept" -> jsonReply(200, store.acceptInvite(user, inviteId))
            "POST family/leave" -> {
                store.leaveFamily(user)
                Reply(204)
            }
            "PUT family/state" -> {
                val body = decode<PushBody>(exchange)
                jsonReply(200, store.pushFamilyState(user, body.baseRevision, body.data, force))
            }
            else -> throw notFound()
        }
    }

    private fun recognize(exchange: HttpExchange): Reply {
        val bytes = exchange.requestBody.readNBytes(MAX_IMAGE_BYTES + 1)
        if (bytes.size > MAX_IMAGE_BYTES) throw ApiException(413, "too_large", "Image is over 12 MB")
        val result = catalog.recognize(bytes) ?: throw ApiException(422, "not_image", "The bytes are not a readable image")
        return jsonReply(200, result)
    }

    private fun media(rawPath: String): Reply {
        val path = URLDecoder.decode(rawPath.replace("+", "%2B"), Charsets.UTF_8)
        // Only PNG files: a directory on the classpath would otherwise be listed.
        if (".." in path || !path.endsWith(".png")) throw notFound()
        val bytes = SyncServer::class.java.getResourceAsStream("/media/$path")?.use { it.readAllBytes() } ?: throw notFound()
        return Reply(200, bytes, "image/png")
    }
}

private inline fun <reified T> decode(exchange: HttpExchange): T {
    val text = exchange.requestBody.readAllBytes().decodeToString()
    return try {
        json.decodeFromString<T>(text)
    } catch (e: SerializationException) {
        throw ApiException(400, "bad_request", "Malformed body: ${e.message}")
    }
}

private fun fileName(rawName: String): String {
    val name = URLDecoder.decode(rawName.replace("+", "%2B"), Charsets.UTF_8)
    if (name.isBlank() || '/' in name || ".." in name) throw ApiException(400, "bad_file_name", "Bad file name")
    return name
}

private fun notFound() = ApiException(404, "not_found", "No such resource")

fun main(args: Array<String>) {
    val port = System.getProperty("port")?.toIntOrNull() ?: args.firstOrNull()?.toIntOrNull() ?: 8080
    val server = SyncServer(port).start()
    println("Flora sync stand-in listening on http://127.0.0.1:${server.port}")
}
