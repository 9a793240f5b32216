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
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import stubs.backend.BackendServer

@RunWith(RobolectricTestRunner::class)
class LiveSessionTest {
    private lateinit var base: String
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    private class Device(val token: String, val userId: String, val deviceId: String, val key: KeyPair)

    @Before
    fun start() {
        base = BackendServer.start()
        System.setProperty("nibi.apiBaseUrl", base)
    }

    @After
    fun stop() {
        BackendServer.stop()
        System.clearProperty("nibi.apiBaseUrl")
    }

    private fun call(method: String, path: String, token: String, device: String?, body: String?) =
        OkHttpClient().newCall(Request.Builder().url(base + path).header("Authorization", "Bearer $token").apply {
            device?.let { header("X-Device-Id", it) }
        }.method(method, body?.toRequestBody("application/json".toMediaType())).build()).execute().use {
            json.parseToJsonElement(it.body!!.string()).jsonObject
        }

    private fun enroll(uid: String): Device {
        val key = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val token = BackendServer.tokenFor(uid, "$uid@example.test", uid)
        val spki = Base64.getEncoder().encodeToString(key.public.encoded)
        val r = call("POST", "api/v1/accounts/firebase/devices", token, null, """{"installationId":"inst-$uid","identityPublicKey":"$spki"}""")
        return Device(token, r["userId"]!!.jsonPrimitive.content, r["deviceId"]!!.jsonPrimitive.content, key)
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> unused(type: Class<T>): T = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, _ -> error("unexpected ${m.name}") } as T

    private fun controller(device: Device): LiveSessionController {
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer ${device.token}").header("X-Device-Id", device.deviceId).build())
        }.build()
        val api = Retrofit.Builder().baseUrl(base).client(client).addConverterFactory(json.asConverterFactory("application/json".toMediaType())).build()
            .create(ControlPlaneApi::class.java)
        val signer = object : PeerSigner {
            override suspend fun sign(preimage: ByteArray): AppResult<ByteArray> = AppResult.Success(
                Signature.getInstance("SHA256withECDSA").run { initSign(device.key.private); update(preimage); sign() },
            )
        }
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

    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000L
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    /** Alice and Bob, friends, both on Alice's new note: their two controllers, started on it. */
    private fun startBoth(forgingBob: Boolean = false): Pair<LiveSessionController, LiveSessionController> {
        val alice = enroll("alice")
        val bob = enroll("bob")
        val token = call("POST", "api/v1/invitations", alice.token, alice.deviceId, """{"relationshipType":"FRIEND"}""")["token"]!!.jsonPrimitive.content
        val conversation = call("POST", "api/v1/invitations/accept", bob.token, bob.deviceId, """{"token":"$token"}""")["conversationId"]!!.jsonPrimitive.content
        val note = call("POST", "api/v1/conversations/$conversation/notes", alice.token, alice.deviceId, "{}")["noteId"]!!.jsonPrimitive.content
        val a = controller(alice)
        val b = controller(bob).apply { forgeSignatures = forgingBob }
        a.viewing(conversation, note)
        b.viewing(conversation, note)
        a.ensure(conversation, note, alice.userId, alice.deviceId, alice.userId)
        waitFor("Alice's session") { a.diagnostics.value.sessionId != null }
        b.ensure(conversation, note, alice.userId, bob.deviceId, bob.userId)
        return a to b
    }

    @Test
    fun twoDevicesDrawTogetherAndLeave() {
        val (a, b) = startBoth()
        waitFor("both authenticated") { a.diagnostics.value.peerAuthenticated && b.diagnostics.value.peerAuthenticated }

        assertTrue(a.sendStroke(LiveStrokeOperation.Begin("s1", Tool.PEN, -1, 4f, listOf(NormalizedPoint(0.5f, 0.5f)))))
        waitFor("the stroke on Bob's canvas") { b.remoteStrokes.value.inProgress.map { it.strokeId } == listOf("s1") }

        a.stop()
        waitFor("Bob to drop Alice") { b.links.isEmpty() }
    }

    @Test
    fun peerAnsweringWithAnotherKeyIsRefused() {
        val (a, b) = startBoth(forgingBob = true)

        waitFor("Alice to refuse Bob") { a.diagnostics.value.rejection == PeerRejection.INVALID_SIGNATURE }
        assertTrue(a.links.values.none { it.authenticated })
    }
}
