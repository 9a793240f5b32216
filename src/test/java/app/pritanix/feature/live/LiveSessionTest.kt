/*
 * LiveServer plays another user's whole device against the backend. enroll creates a P-256 key
 * pair, mints a token and registers the public key. call sends raw JSON requests. controller
 * builds a LiveSessionController wired to Retrofit, room sockets and a signer that uses the
 * enrolled key. LiveSessionTest starts a fresh backend for each test and stops it afterwards.
 * OnANote enrolls two devices that share a friend conversation and a note. The tests then poll
 * controller state to check drawing together, switching notes, answering an invitation, and
 * refusing a peer whose signature does not verify.
 */
package app.pritanix.feature.live

import app.pritanix.data.live.InMemoryLiveInviteAnswerBus
import app.pritanix.data.live.InMemorySignalNudgeBus
import app.pritanix.data.live.LiveRoomSockets
import app.pritanix.data.remote.ControlPlaneApi
import app.pritanix.data.repository.LiveInviteRepositoryImpl
import app.pritanix.data.repository.LiveSignalingRepositoryImpl
import app.pritanix.domain.drawing.NormalizedPoint
import app.pritanix.domain.drawing.StickerRepository
import app.pritanix.domain.drawing.Tool
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.identity.IdentityRepository
import app.pritanix.domain.live.LiveStrokeOperation
import app.pritanix.domain.live.NetworkChange
import app.pritanix.domain.live.NetworkChanges
import app.pritanix.domain.live.PeerRejection
import app.pritanix.domain.live.PeerSigner
import app.pritanix.domain.push.AppForeground
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.lang.reflect.Proxy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import stubs.backend.BackendServer
import stubs.backend.Store

/** Another person's device acting on the replacement server at [base] over its HTTP API, with a real controller. */
internal class LiveServer(private val base: String) {
    /**
     * ignoreUnknownKeys lets responses carry fields the API models lack; explicitNulls = false
     * leaves null fields out when encoding.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    class Device(val token: String, val userId: String, val deviceId: String, val key: KeyPair)

    /**
     * No status check is made: any response body is parsed as a JSON object, so a body that is not
     * an object throws here. A new OkHttpClient is built for every call.
     */
    fun call(method: String, path: String, token: String, device: String?, body: String?) =
        OkHttpClient().newCall(Request.Builder().url(base + path).header("Authorization", "Bearer $token").apply {
            /**
             * The device header is sent only when a device id is given; enroll passes null because
             * the device does not exist yet.
             */
            device?.let { header("X-Device-Id", it) }
        }.method(method, body?.toRequestBody("application/json".toMediaType())).build()).execute().use {
            json.parseToJsonElement(it.body!!.string()).jsonObject
        }

    fun enroll(uid: String): Device {
        // key.public.encoded is the X.509 SubjectPublicKeyInfo form, and it is Base64-encoded as
        // identityPublicKey.
        val key = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val token = BackendServer.tokenFor(uid, "$uid@example.test", uid)
        val spki = Base64.getEncoder().encodeToString(key.public.encoded)
        val r = call("POST", "api/v1/accounts/firebase/devices", token, null, """{"installationId":"inst-$uid","identityPublicKey":"$spki"}""")
        // The response supplies the server-assigned userId and deviceId, which later calls send
        // back.
        return Device(token, r["userId"]!!.jsonPrimitive.content, r["deviceId"]!!.jsonPrimitive.content, key)
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> unused(type: Class<T>): T = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, _ -> error("unexpected ${m.name}") } as T

    fun controller(device: Device): LiveSessionController {
        // The interceptor adds both headers to every request on this client, and the client is
        // shared by Retrofit and the room sockets.
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer ${device.token}").header("X-Device-Id", device.deviceId).build())
        }.build()
        val api = Retrofit.Builder().baseUrl(base).client(client).addConverterFactory(json.asConverterFactory("application/json".toMediaType())).build()
            .create(ControlPlaneApi::class.java)
        val signer = object : PeerSigner {
            // Signs with SHA256withECDSA using the private half of the key whose public half
            // enroll registered.
            override suspend fun sign(preimage: ByteArray): AppResult<ByteArray> = AppResult.Success(
                Signature.getInstance("SHA256withECDSA").run { initSign(device.key.private); update(preimage); sign() },
            )
        }
        // Network changes never fire and the app always reports itself in the foreground.
        return LiveSessionController(
            RuntimeEnvironment.getApplication(),
            LiveSignalingRepositoryImpl(api, Dispatchers.IO, LiveRoomSockets(client, json, base)),
            signer,
            InMemorySignalNudgeBus(),
            object : NetworkChanges { override val changes: Flow<NetworkChange> = emptyFlow() },
            unused(StickerRepository::class.java),
            LiveInviteRepositoryImpl(api, Dispatchers.IO),
            InMemoryLiveInviteAnswerBus(),
            object : AppForeground { override val isForeground = true },
            unused(IdentityRepository::class.java),
        )
    }
}

@RunWith(RobolectricTestRunner::class)
class LiveSessionTest {
    private lateinit var server: LiveServer

    @Before
    fun start() {
        // BackendServer.start returns the base URL; each test gets its own server, which stop
        // tears down.
        server = LiveServer(BackendServer.start())
    }

    @After
    fun stop() {
        BackendServer.stop()
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        // Polls every 50 ms for up to 20 seconds; check throws, naming the awaited state, once the
        // deadline passes.
        val deadline = System.currentTimeMillis() + 20_000L
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    /** Alice's and Bob's controllers with Alice's new note open on both; Alice asks for it live, Bob by [bobOpens]. */
    private inner class OnANote(forgingBob: Boolean = false) {
        val alice = server.enroll("alice")
        val bob = server.enroll("bob")
        /**
         * Properties initialise in order: both devices enroll, the alice device creates a friend
         * invitation, the bob device accepts it into a conversation, and the alice device then
         * posts a note there.
         */
        private val token = server.call("POST", "api/v1/invitations", alice.token, alice.deviceId, """{"relationshipType":"FRIEND"}""")["token"]!!.jsonPrimitive.content
        private val conversation = server.call("POST", "api/v1/invitations/accept", bob.token, bob.deviceId, """{"token":"$token"}""")["conversationId"]!!.jsonPrimitive.content
        private val note = server.call("POST", "api/v1/conversations/$conversation/notes", alice.token, alice.deviceId, "{}")["noteId"]!!.jsonPrimitive.content
        val a = server.controller(alice)
        /**
         * When forgingBob is set, the bob controller's forgeSignatures flag is switched on as soon
         * as it is built.
         */
        val b = server.controller(bob).apply { forgeSignatures = forgingBob }

        /**
         * Runs after every property above, so both controllers and the note already exist. Only
         * the alice device calls ensure here, and its session id must appear before any test step
         * runs.
         */
        init {
            a.viewing(conversation, note)
            b.viewing(conversation, note)
            a.ensure(conversation, note, alice.userId, alice.deviceId, alice.userId)
            waitFor("Alice's session") { a.diagnostics.value.sessionId != null }
        }

        /**
         * The bob device joins the same note, passing the same third argument as the alice
         * device's call.
         */
        fun bobOpens() = b.ensure(conversation, note, alice.userId, bob.deviceId, bob.userId)

        fun bothAuthenticated() = a.diagnostics.value.peerAuthenticated && b.diagnostics.value.peerAuthenticated

        /** Alice's next note in the same conversation, opened on both devices; Alice asks for it live. */
        fun bothOpenAnotherNote() {
            // The new note is opened on both controllers, and only the alice device calls ensure,
            // as in init.
            val next = server.call("POST", "api/v1/conversations/$conversation/notes", alice.token, alice.deviceId, "{}")["noteId"]!!.jsonPrimitive.content
            a.viewing(conversation, next)
            b.viewing(conversation, next)
            a.ensure(conversation, next, alice.userId, alice.deviceId, alice.userId)
        }
    }

    /**
     * A single Begin operation at the canvas centre; the strokeId is what the receiving side's
     * checks match on.
     */
    private fun stroke(id: String) = LiveStrokeOperation.Begin(id, Tool.PEN, -1, 4f, listOf(NormalizedPoint(0.5f, 0.5f)))

    @Test
    fun twoDevicesDrawTogetherAndLeave() = with(OnANote()) {
        bobOpens()
        waitFor("both authenticated", ::bothAuthenticated)

        assertTrue(a.sendStroke(stroke("s1")))
        // A Begin with no later operation stays in progress, so its id shows up on the other
        // canvas.
        waitFor("the stroke on Bob's canvas") { b.remoteStrokes.value.inProgress.map { it.strokeId } == listOf("s1") }

        // Stopping the alice device must remove the alice link from the bob controller.
        a.stop()
        waitFor("Bob to drop Alice") { b.links.isEmpty() }
    }

    @Test
    fun switchingNotesWhileConnectedKeepsTheLink() = with(OnANote()) {
        bobOpens()
        waitFor("both authenticated", ::bothAuthenticated)
        // getValue throws if there is no link to the bob device yet.
        val link = a.links.getValue(bob.deviceId)
        val first = a.diagnostics.value.sessionId
        bothOpenAnotherNote()
        // The session id must become non-null and differ from the first note's before the link is
        // compared.
        waitFor("Alice's session for the next note") { a.diagnostics.value.sessionId.let { it != null && it != first } }
        // The link to Bob is carried over to the next note's session, not closed and made again.
        assertSame(link, a.links[bob.deviceId])
        assertTrue(link.authenticated)
    }

    @Test
    fun invitedPeerAnswersAndDrawsBack() = with(OnANote()) {
        // Nobody else is in Alice's session, so she invites Bob, whose app answers the invitation.
        waitFor("Alice's invitation") { Store.liveInvites.isNotEmpty() }
        // Reads the key of the first stored invite and bootstraps it; the cast fails the test
        // unless it succeeded.
        val invite = runBlocking { b.invites.bootstrap(Store.liveInvites.keys.first()) } as AppResult.Success
        // answerInvite returns true only if answering went through.
        assertTrue(runBlocking { b.answerInvite(invite.value, bob.userId, bob.deviceId, relayOnly = false) })
        waitFor("both authenticated", ::bothAuthenticated)

        assertTrue(b.sendStroke(stroke("s2")))
        waitFor("the stroke on Alice's canvas") { a.remoteStrokes.value.inProgress.map { it.strokeId } == listOf("s2") }
    }

    @Test
    fun peerAnsweringWithAnotherKeyIsRefused() = with(OnANote(forgingBob = true)) {
        bobOpens()

        // The alice device must reject the bob device's forged signature with INVALID_SIGNATURE.
        waitFor("Alice to refuse Bob") { a.diagnostics.value.rejection == PeerRejection.INVALID_SIGNATURE }
        // No link may end up authenticated after the rejection.
        assertTrue(a.links.values.none { it.authenticated })
    }
}
