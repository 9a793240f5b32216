/*
 * Replacement of the app's backend for runs and tests (not the real service): a small in-memory
 * server on a free loopback port that does the work of the control-plane API
 * (data/remote/ControlPlaneApi.kt), the live-room websocket (data/live/LiveRoomSockets.kt),
 * upload/download slots and a byte relay for the WebRTC stand-in. This file holds the entry
 * point, routing, authentication and JSON helpers; the areas live beside it.
 */
package stubs.backend

import java.net.InetAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy

/**
 * The replacement backend. [start] binds a free port on 127.0.0.1 and returns the base URL
 * (`http://127.0.0.1:PORT/`), also published as the system property `nibi.apiBaseUrl`: the setting the
 * app reads for its API base URL (di/EnvironmentModule.kt) and the WebRTC stand-in for the relay.
 */
object BackendServer {
    private var server: MockWebServer? = null

    /** Base URL of the running server, null when stopped. */
    @Volatile
    var baseUrl: String? = null
        private set

    /** The one release record `GET api/v1/app/latest` reports; null answers 404 (no update). */
    @Volatile
    var release: Release? = null

    /** While true the server is down: each request's connection is closed unanswered. */
    @Volatile
    var down = false

    /** A published app release. */
    data class Release(val versionCode: Int, val versionName: String, val environment: String = "STAGING")

    /** Starts the server (once) with empty state and returns its base URL. */
    @Synchronized
    fun start(): String {
        baseUrl?.let { return it }
        val web = MockWebServer()
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // MockWebServer records every request; drop the records so blobs don't pile up.
                while (web.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit
                if (down) return MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                return handle(request)
            }
        }
        web.start(InetAddress.getByName("127.0.0.1"), 0)
        val url = "http://127.0.0.1:${web.port}/"
        server = web
        synchronized(Store) { Store.reset(url) }
        baseUrl = url
        System.setProperty(URL_PROPERTY, url)
        return url
    }

    /** Stops the server and forgets its state. */
    @Synchronized
    fun stop() {
        Live.closeAll()
        server?.shutdown()
        server = null
        baseUrl = null
        System.clearProperty(URL_PROPERTY)
    }

    /** A bearer token in the stand-in format (see notes/token-format.md). */
    fun tokenFor(uid: String, email: String? = null, name: String? = null): String =
        "stub." + Base64.getUrlEncoder().withoutPadding().encodeToString(
            obj("uid" to uid, "email" to email, "name" to name).toString().toByteArray(),
        )

    /** Starts the server and prints its base URL; runs until the process ends. */
    @JvmStatic
    fun main(args: Array<String>) {
        println(start())
        Thread.currentThread().join()
    }

    const val URL_PROPERTY = "nibi.apiBaseUrl"

    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return error(400, "VALIDATION_ERROR")
        val segments = url.pathSegments.filter { it.isNotEmpty() }
        val method = request.method ?: "GET"
        return try {
            when {
                segments.firstOrNull() == "blobs" -> synchronized(Store) { Blobs.serve(method, segments.drop(1), request) }
                segments.firstOrNull() == "relay" && segments.size == 2 -> Relay.upgrade(segments[1])
                segments.take(2) != listOf("api", "v1") -> error(404, "NOT_FOUND")
                else -> route(method, segments.drop(2), request)
            }
        } catch (e: ApiError) {
            error(e.status, e.code)
        } catch (e: RuntimeException) {
            e.printStackTrace()
            error(500, "INTERNAL")
        }
    }

    private fun route(method: String, path: List<String>, request: RecordedRequest): MockResponse {
        val match = routes.firstNotNullOfOrNull { r -> r.match(method, path)?.let { r to it } }
            ?: throw ApiError(if (routes.any { it.match(null, path) != null }) 405 else 404, "NOT_FOUND")
        val (route, params) = match
        val body = request.body.readUtf8().takeIf { it.isNotBlank() }
            ?.let { runCatching { Json.parseToJsonElement(it).jsonObject }.getOrNull() ?: throw ApiError(400, "VALIDATION_ERROR") }
            ?: JsonObject(emptyMap())
        val query = request.requestUrl!!.let { u -> u.queryParameterNames.associateWith { u.queryParameter(it) } }
        synchronized(Store) {
            val call = Call(params, query, body, authenticate(route.auth, request))
            if (route.socket) return Live.upgrade(call)
            val result = route.handler(call)
            return MockResponse().setResponseCode(200).setHeader("Content-Type", "application/json")
                .setBody((if (result == Unit) JsonObject(emptyMap()) else json(result)).toString())
        }
    }

    private fun authenticate(auth: Auth, request: RecordedRequest): Caller? {
        if (auth == Auth.NONE) return null
        val claims = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
            ?.takeIf { it.isNotEmpty() } ?: throw ApiError(401, "UNAUTHENTICATED")
        val token = runCatching {
            require(claims.startsWith("stub."))
            Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(claims.removePrefix("stub.")))).jsonObject
        }.getOrNull() ?: throw ApiError(401, "INVALID_ID_TOKEN")
        val uid = token.str("uid") ?: throw ApiError(401, "INVALID_ID_TOKEN")
        val identity = Identity(uid, token.str("email"), token.str("name"))
        if (auth == Auth.TOKEN) return Caller(identity, null, null)
        val user = Store.usersByUid[uid] ?: throw ApiError(403, "ACCOUNT_NOT_REGISTERED")
        val device = request.getHeader("X-Device-Id")?.let { Store.devices[it] }
            ?.takeIf { it.userId == user.userId && it.revokedAt == null }
            ?: throw ApiError(403, "DEVICE_NOT_REGISTERED")
        return Caller(identity, user, device)
    }

    private fun error(status: Int, code: String) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json").setBody(obj("error" to obj("code" to code)).toString())

    private val routes: List<Route> by lazy { Accounts.routes + Social.routes + Conversations.routes + Notes.routes + Live.routes }
}

/** Who a route lets in: anyone, any valid token (enrolment), or an enrolled device. */
internal enum class Auth { NONE, TOKEN, DEVICE }

/** One API route: method, path pattern (`{x}` binds a segment) and its handler. */
internal class Route(
    private val method: String,
    pattern: String,
    val auth: Auth = Auth.DEVICE,
    val socket: Boolean = false,
    val handler: (Call) -> Any?,
) {
    private val parts = pattern.split('/')

    fun match(method: String?, path: List<String>): Map<String, String>? {
        if (method != null && method != this.method || path.size != parts.size) return null
        val params = HashMap<String, String>()
        for ((part, segment) in parts.zip(path)) {
            if (part.startsWith("{")) params[part.trim('{', '}')] = segment else if (part != segment) return null
        }
        return params
    }
}

/** A refusal answered as `{"error":{"code":…}}` with [status]. */
internal class ApiError(val status: Int, val code: String) : RuntimeException(code)

/** The token's claims. */
internal data class Identity(val uid: String, val email: String?, val name: String?)

/** The authenticated caller; [user] and [device] are set on device-authenticated routes. */
internal class Caller(val identity: Identity, val user: User?, val device: Device?)

/** One request as handlers see it. */
internal class Call(
    private val params: Map<String, String>,
    private val query: Map<String, String?>,
    val body: JsonObject,
    private val caller: Caller?,
) {
    val identity: Identity get() = caller!!.identity
    val user: User get() = caller!!.user!!
    val device: Device get() = caller!!.device!!
    fun param(name: String): String = params.getValue(name)
    fun query(name: String): String? = query[name]
    fun str(name: String): String? = body.str(name)
    /** A required non-blank string field; a missing one is a VALIDATION_ERROR. */
    fun need(name: String): String = str(name)?.takeIf { it.isNotBlank() } ?: throw ApiError(400, "VALIDATION_ERROR")
    fun long(name: String): Long? = (body[name] as? JsonPrimitive)?.longOrNull
    fun bool(name: String): Boolean? = (body[name] as? JsonPrimitive)?.booleanOrNull
    fun strings(name: String): List<String>? = (body[name] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
    fun obj(name: String): JsonObject = body[name] as? JsonObject ?: throw ApiError(400, "VALIDATION_ERROR")
}

internal fun JsonObject.str(name: String): String? = (this[name] as? JsonPrimitive)?.takeIf { it.isString }?.content

internal fun fail(status: Int, code: String): Nothing = throw ApiError(status, code)

/** Kotlin values (maps, lists, strings, numbers, booleans, null) as JSON. */
internal fun json(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to json(it.value) })
    is Iterable<*> -> JsonArray(value.map(::json))
    else -> error("not JSON: $value")
}

internal fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(linkedMapOf(*pairs).mapValues { json(it.value) })

private val random = SecureRandom()
private const val ALPHABET = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789"

/** A random URL-safe id with [prefix]. */
internal fun newId(prefix: String, length: Int = 20): String =
    prefix + (1..length).map { ALPHABET[random.nextInt(ALPHABET.length)] }.joinToString("")

private var lastOrdered = 0L

/** An id that sorts after every id this function gave before (the app orders revisions by id). */
@Synchronized
internal fun orderedId(prefix: String): String {
    lastOrdered = maxOf(now(), lastOrdered + 1)
    return prefix + lastOrdered.toString().padStart(15, '0') + newId("", 6)
}

internal fun now(): Long = System.currentTimeMillis()

internal fun sha256(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
