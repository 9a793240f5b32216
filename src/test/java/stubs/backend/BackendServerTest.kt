package stubs.backend

import java.security.MessageDigest
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

/** Drives the replacement backend over HTTP the way the app's Retrofit client does. */
class BackendServerTest {
    private val client = OkHttpClient()
    private lateinit var base: String

    private class Account(val token: String, val userId: String, val deviceId: String)

    private class Reply(val status: Int, val body: JsonObject) {
        val code get() = body["error"]?.jsonObject?.get("code")?.jsonPrimitive?.content
        operator fun get(name: String) = body[name]!!.jsonPrimitive.content
    }

    @Before
    fun start() {
        base = BackendServer.start()
    }

    @After
    fun stop() = BackendServer.stop()

    private fun request(path: String, who: Account? = null, token: String? = who?.token, device: String? = who?.deviceId) =
        Request.Builder().url(base + path).apply {
            token?.let { header("Authorization", "Bearer $it") }
            device?.let { header("X-Device-Id", it) }
        }

    private fun call(method: String, path: String, who: Account?, body: String? = null, device: String? = who?.deviceId): Reply {
        val payload = body?.toRequestBody("application/json".toMediaType())
        return client.newCall(request(path, who, device = device).method(method, payload).build()).execute().use(::reply)
    }

    private fun reply(response: Response): Reply =
        Reply(response.code, response.body!!.string().let { if (it.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(it).jsonObject })

    private fun put(url: String, bytes: ByteArray) =
        client.newCall(Request.Builder().url(url).put(bytes.toRequestBody()).build()).execute().use { it.code }

    private fun enroll(uid: String): Account {
        // BackendServer.tokenFor only Base64-encodes the claims after a "stub." prefix, and the
        // stub server accepts any such token by decoding it, with no signature check, unlike a
        // real Firebase ID token, which is a signed JWT that a backend must verify before trusting
        // its uid.
        val token = BackendServer.tokenFor(uid, "$uid@example.test", uid.uppercase())
        val reply = client.newCall(request("api/v1/accounts/firebase/devices", token = token)
            .post("""{"installationId":"inst-$uid","identityPublicKey":"key-$uid"}""".toRequestBody()).build())
            .execute().use(::reply)
        assertEquals(200, reply.status)
        return Account(token, reply["userId"], reply["deviceId"])
    }

    /** Two enrolled friends and their direct conversation, joined through an invitation link. */
    private fun friends(): Triple<Account, Account, String> {
        val a = enroll("alice")
        val b = enroll("bob")
        val token = call("POST", "api/v1/invitations", a, """{"relationshipType":"FRIEND"}""")["token"]
        val accepted = call("POST", "api/v1/invitations/accept", b, """{"token":"$token"}""")
        assertEquals(200, accepted.status)
        return Triple(a, b, accepted["conversationId"])
    }

    private fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    @Test
    fun enrolledDeviceIsServedAndOthersAreRefused() {
        val alice = enroll("alice")
        assertEquals("ALICE", call("GET", "api/v1/me", alice)["displayName"])
        assertEquals("DEVICE_NOT_REGISTERED", call("GET", "api/v1/me", alice, device = "dev_unknown").code)
        assertEquals(401, call("GET", "api/v1/me", null).status)
        assertEquals(200, call("GET", "api/v1/health", null).status)
        // Another account can't take over this installation.
        val other = client.newCall(request("api/v1/accounts/firebase/devices", token = BackendServer.tokenFor("mallory"))
            .post("""{"installationId":"inst-alice","identityPublicKey":"k"}""".toRequestBody()).build()).execute().use(::reply)
        assertEquals("INSTALLATION_CONFLICT", other.code)
    }

    @Test
    fun revisionsCheckUploadsAndRefuseAStaleBase() {
        val (alice, bob, conversation) = friends()
        val noteId = call("POST", "api/v1/conversations/$conversation/notes", alice, "{}")["noteId"]
        fun publish(base: Int, delta: ByteArray): Reply {
            val part = """{"size":${delta.size},"sha256":"${sha(delta)}"}"""
            val slots = call("POST", "api/v1/notes/$noteId/revisions/uploads", alice,
                """{"delta":$part,"overlay":$part,"composite":$part}""")
            val uploads = slots.body["uploads"]!!.jsonObject
            assertEquals(400, put(uploads["delta"]!!.jsonObject["url"]!!.jsonPrimitive.content, delta.reversedArray()))
            uploads.values.forEach { assertEquals(200, put(it.jsonObject["url"]!!.jsonPrimitive.content, delta)) }
            return call("POST", "api/v1/notes/$noteId/revisions", alice,
                """{"uploadToken":"${slots["uploadToken"]}","baseSequence":$base,"contentHash":"${sha(delta)}"}""")
        }
        val first = publish(0, byteArrayOf(1, 2, 3))
        assertEquals("1", first["sequence"])
        assertEquals("STALE_BASE", publish(0, byteArrayOf(4, 5)).code)
        // The other member downloads the delta by part and gets the same bytes.
        val download = call("GET", "api/v1/notes/$noteId/revisions/${first["revisionId"]}/download", bob)
        val url = download.body["downloads"]!!.jsonObject["delta"]!!.jsonObject["url"]!!.jsonPrimitive.content
        assertEquals(sha(byteArrayOf(1, 2, 3)), client.newCall(Request.Builder().url(url).build()).execute().use { sha(it.body!!.bytes()) })
        assertEquals("2", publish(1, byteArrayOf(4, 5))["sequence"])
        // Removing the latest revision rolls the note back.
        val second = call("GET", "api/v1/notes/$noteId/revisions", alice).body["revisions"]!!.jsonArray.last().jsonObject
        call("DELETE", "api/v1/notes/$noteId/revisions/${second["revisionId"]!!.jsonPrimitive.content}", alice)
        assertEquals("1", call("GET", "api/v1/notes/$noteId", bob)["currentSequence"])
    }

    @Test
    fun expiredAndRevokedInvitationsAreRefused() {
        val alice = enroll("alice")
        val bob = enroll("bob")
        val expired = call("POST", "api/v1/invitations", alice, """{"relationshipType":"PARTNER","expiresInSeconds":0}""")
        assertEquals("INVITATION_EXPIRED", call("POST", "api/v1/invitations/resolve", bob, """{"token":"${expired["token"]}"}""").code)
        val revoked = call("POST", "api/v1/invitations", alice, """{"relationshipType":"PARTNER"}""")
        call("DELETE", "api/v1/invitations/${revoked["invitationId"]}", alice)
        assertEquals("INVITATION_REVOKED", call("POST", "api/v1/invitations/accept", bob, """{"token":"${revoked["token"]}"}""").code)
        assertEquals(0, call("GET", "api/v1/relationships", bob).body["relationships"]!!.jsonArray.size)
    }

    @Test
    fun roomSocketRelaysSignalsAndKeepsThemForPolling() {
        val (alice, bob, conversation) = friends()
        val session = call("POST", "api/v1/conversations/$conversation/live-sessions", alice, "{}")["sessionId"]
        call("POST", "api/v1/live-sessions/$session/members", bob, "")
        val frames = LinkedBlockingQueue<String>()
        fun open(who: Account): WebSocket = client.newWebSocket(request("api/v1/live-sessions/$session/socket", who).build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) { if (who === bob) frames.add(text) }
            })
        val bobSocket = open(bob)
        assertEquals("present", Json.parseToJsonElement(frames.poll(5, TimeUnit.SECONDS)!!).jsonObject["event"]!!.jsonPrimitive.content)
        val aliceSocket = open(alice)
        aliceSocket.send("""{"toDeviceId":"${bob.deviceId}","messageType":"OFFER","payload":"sdp"}""")
        val signal = generateSequence { frames.poll(5, TimeUnit.SECONDS) }.map { Json.parseToJsonElement(it).jsonObject }
            .first { it["event"]!!.jsonPrimitive.content == "signal" }["signal"]!!.jsonObject
        assertEquals(alice.deviceId, signal["fromDeviceId"]!!.jsonPrimitive.content)
        val polled = call("GET", "api/v1/live-sessions/$session/signals?after=0", bob).body["signals"]!!.jsonArray
        assertEquals("sdp", polled.single().jsonObject["payload"]!!.jsonPrimitive.content)
        assertEquals(0, call("GET", "api/v1/live-sessions/$session/signals?after=0", alice).body["signals"]!!.jsonArray.size)
        bobSocket.close(1000, null)
        aliceSocket.close(1000, null)
    }
}
