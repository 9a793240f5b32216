package app.pritanix

import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.os.Looper
import android.net.NetworkCapabilities
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.core.os.bundleOf
import app.pritanix.domain.error.AppResult
import com.google.firebase.messaging.RemoteMessage
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import app.pritanix.data.push.NibiMessagingService
import app.pritanix.data.revision.RevisionCodec
import app.pritanix.domain.drawing.CanvasAspectRatio
import app.pritanix.domain.drawing.NormalizedPoint
import app.pritanix.domain.drawing.Stroke
import app.pritanix.domain.drawing.Tool
import java.io.ByteArrayOutputStream
import java.lang.reflect.Modifier
import java.security.MessageDigest
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.backend.BackendServer

/**
 * The other person in a test: an account enrolled on the replacement server, acting over its HTTP
 * API the way their own app would.
 */
internal class Peer(name: String) {
    private val client = OkHttpClient()
    private val base = TestApp.start()
    private val uid = "$name-${System.nanoTime()}"
    private val token = BackendServer.tokenFor(uid, "$uid@example.test", name)
    private var deviceId: String? = null
    val userId: String

    init {
        val enrolled = call("POST", "api/v1/accounts/firebase/devices", """{"installationId":"inst-$uid","identityPublicKey":"key-$uid"}""")
        userId = enrolled.text("userId")
        deviceId = enrolled.text("deviceId")
    }

    /** A new friend invitation's token. */
    fun invite(): String = call("POST", "api/v1/invitations", """{"relationshipType":"FRIEND"}""").text("token")

    /** Draws a new note in [conversationId], all in [color]: returns its note and revision ids. */
    fun draw(conversationId: String, color: Int): Pair<String, String> {
        val noteId = call("POST", "api/v1/conversations/$conversationId/notes", "{}").text("noteId")
        val stroke = Stroke("s-$noteId", userId, deviceId!!, Tool.PEN, color, 8f, listOf(NormalizedPoint(0.1f, 0.1f), NormalizedPoint(0.9f, 0.9f)))
        val delta = RevisionCodec.encode(CanvasAspectRatio(3, 4), listOf(stroke))
        val picture = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
            .let { ByteArrayOutputStream().also { out -> it.compress(Bitmap.CompressFormat.PNG, 100, out) }.toByteArray() }
        val parts = mapOf("delta" to delta, "overlay" to picture, "composite" to picture)
        val slots = call("POST", "api/v1/notes/$noteId/revisions/uploads",
            parts.entries.joinToString(",", "{", "}") { (k, v) -> """"$k":{"size":${v.size},"sha256":"${sha(v)}"}""" })
        val uploads = slots["uploads"]!!.jsonObject
        parts.forEach { (k, v) ->
            val url = uploads[k]!!.jsonObject["url"]!!.jsonPrimitive.content
            client.newCall(Request.Builder().url(url).put(v.toRequestBody()).build()).execute().close()
        }
        val revision = call("POST", "api/v1/notes/$noteId/revisions",
            """{"uploadToken":"${slots.text("uploadToken")}","baseSequence":0,"contentHash":"${sha(delta)}"}""")
        return noteId to revision.text("revisionId")
    }

    private fun call(method: String, path: String, body: String): JsonObject {
        val request = Request.Builder().url(base + path).header("Authorization", "Bearer $token")
            .apply { deviceId?.let { header("X-Device-Id", it) } }
            .method(method, body.toRequestBody("application/json".toMediaType())).build()
        return client.newCall(request).execute().use { Json.parseToJsonElement(it.body!!.string()).jsonObject }
    }

    private fun JsonObject.text(name: String) = get(name)!!.jsonPrimitive.content

    private fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}

private val offMain = Executors.newCachedThreadPool()

/**
 * Runs [block] on a background thread (where the host runs services' and workers' work) and waits
 * for it while the rule idles the main looper.
 */
internal fun <T> AndroidComposeTestRule<*, *>.offMain(timeoutMillis: Long = 20_000, block: suspend () -> T): T {
    val result = offMain.submit<T> { runBlocking { block() } }
    waitUntil(timeoutMillis) { shadowOf(Looper.getMainLooper()).idle(); result.isDone }
    return result.get()
}

/** The messaging service the way the host creates it: the app's Hilt injection runs. */
internal fun messagingService(): NibiMessagingService =
    Robolectric.buildService(NibiMessagingService::class.java).create().get()

/**
 * What a new process would start without: Robolectric runs each test's app in the same JVM, while
 * WorkManager and the app's DataStore delegates keep one instance per process. Call from
 * `@BeforeClass` and `@After` so each test's app builds its own from its own
 * Configuration.Provider and files.
 */
internal fun freshProcess() {
    WorkManagerImpl.setDelegate(null)
    WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
    listOf(
        "data.identity.CredentialStoreKt", "data.identity.SessionStoreKt", "data.identity.AccountSessionStoreKt",
        "data.preferences.AppPreferencesKt", "data.preferences.MutedConversationsStoreKt",
        "data.preferences.HomeLayoutStoreKt", "data.preferences.SavedColoursStoreKt",
    ).forEach { name ->
        Class.forName("app.pritanix.$name").declaredFields.filter { Modifier.isStatic(it.modifiers) }.forEach { field ->
            field.isAccessible = true
            val delegate = field.get(null) ?: return@forEach
            delegate.javaClass.declaredFields.filter { it.name == "INSTANCE" }.forEach { it.isAccessible = true; it.set(delegate, null) }
        }
    }
}

/** Reports the default network as connected with internet to the listeners WorkManager registered. */
internal fun networkUp() {
    val manager = ApplicationProvider.getApplicationContext<android.content.Context>().getSystemService(ConnectivityManager::class.java)!!
    val network = manager.activeNetwork ?: return
    val capabilities = ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
    shadowOf(manager).networkCallbacks.forEach { it.onAvailable(network); it.onCapabilitiesChanged(network, capabilities) }
}

/**
 * Signs a new user up through onboarding, waits for home, then accepts a new peer's friend
 * invitation through the app's own repository: returns the peer and their chat.
 */
internal fun AndroidComposeTestRule<*, MainActivity>.friendsChat(service: NibiMessagingService): Pair<Peer, String> {
    val name = activity.getString(app.pritanix.core.R.string.onboarding_display_name)
    waitUntil(15_000) { onAllNodes(hasText(name)).fetchSemanticsNodes().isNotEmpty() }
    signUp("Wren")
    val home = activity.getString(app.pritanix.core.R.string.home_empty_title)
    waitUntil(15_000) { onAllNodes(hasText(home)).fetchSemanticsNodes().isNotEmpty() }
    val peer = Peer("Pia")
    val token = peer.invite()
    val accepted = offMain { service.invitations.accept(token) }
    return peer to (accepted as? AppResult.Success ?: error("accept: $accepted")).value.conversationId!!
}

/** The push the server would send for Pia's new [note] (note id, revision id) in [conversationId]. */
internal fun notePush(conversationId: String, note: Pair<String, String>, eventType: String = "NOTE_DELIVERED") = RemoteMessage(
    bundleOf(
        "eventType" to eventType, "conversationId" to conversationId, "noteId" to note.first,
        "revisionId" to note.second, "senderDisplayName" to "Pia",
    ),
)
