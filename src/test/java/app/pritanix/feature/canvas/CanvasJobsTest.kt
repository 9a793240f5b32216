package app.pritanix.feature.canvas

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.ViewModelStore
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import app.pritanix.MainActivity
import app.pritanix.TestApp
import app.pritanix.core.R
import androidx.datastore.preferences.core.edit
import app.pritanix.data.identity.accountSessionStore
import app.pritanix.data.identity.credentialStore
import app.pritanix.data.identity.sessionStore
import app.pritanix.data.outbox.OutboxWorker
import com.google.firebase.auth.FirebaseAuth
import app.pritanix.data.revision.RevisionCodec
import app.pritanix.signUp
import java.lang.reflect.Proxy
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendServer
import stubs.backend.Store

/** The canvas jobs as a new user does them: draw and send, send while offline, edit and history. */
@RunWith(RobolectricTestRunner::class)
class CanvasJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val http = OkHttpClient()
    private val background = Executors.newSingleThreadExecutor()

    /** The other person: Bob, over the server's HTTP API with his own token and device. */
    private inner class Bob {
        private val uid = "bob-${System.nanoTime()}"
        private val token = BackendServer.tokenFor(uid, "$uid@example.org", "Bob")
        private var device: String? = null

        init {
            device = call("POST", "accounts/firebase/devices", """{"installationId":"i-$uid","identityPublicKey":"k-$uid"}""")
                .getValue("deviceId").jsonPrimitive.content
        }

        fun call(method: String, path: String, body: String? = null): JsonObject =
            fetch(Request.Builder().url(TestApp.start() + "api/v1/" + path).header("Authorization", "Bearer $token")
                .apply { device?.let { header("X-Device-Id", it) } }
                .method(method, body?.toRequestBody("application/json".toMediaType())).build())
                .let { Json.parseToJsonElement(String(it)).jsonObject }

        /** The note's revisions, oldest first, as Bob's app lists them. */
        fun revisions(noteId: String) = call("GET", "notes/$noteId/revisions").getValue("revisions").jsonArray
            .map { it.jsonObject.getValue("revisionId").jsonPrimitive.content }

        /** The colours of the strokes of [revisionId], decoded from its delta as Bob's app decodes it. */
        fun strokeColours(noteId: String, revisionId: String): List<Int> {
            val parts = call("GET", "notes/$noteId/revisions/$revisionId/download").getValue("downloads").jsonObject
            val delta = fetch(Request.Builder().url(parts.getValue("delta").jsonObject.getValue("url").jsonPrimitive.content).build())
            return RevisionCodec.decode(delta)!!.strokes.map { it.colorArgb }
        }
    }

    private fun fetch(request: Request): ByteArray = http.newCall(request).execute().use {
        check(it.isSuccessful) { "${request.url}: ${it.code}" }
        it.body!!.bytes()
    }

    private fun text(id: Int, vararg args: Any) = rule.activity.getString(id, *args)

    /** Waits for [condition], running the main looper's posted work (the sign-in Tasks answer there). */
    private fun until(timeout: Long = 20_000, condition: () -> Boolean) =
        rule.waitUntil(timeout) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    private fun shown(matcher: SemanticsMatcher) = rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    private fun await(label: String) = await(hasText(label) or hasContentDescription(label))

    private fun await(matcher: SemanticsMatcher) = until { shown(matcher) }

    private fun tap(label: String) {
        await(label)
        rule.onAllNodes(hasText(label) or hasContentDescription(label)).onFirst().performClick()
    }

    private fun open(link: String) = rule.runOnUiThread { rule.activity.deliver(Intent(Intent.ACTION_VIEW, Uri.parse(link))) }

    /** One stroke across the paper, at [y] of the screen's height. */
    private fun stroke(y: Float) = rule.onRoot().performTouchInput {
        swipe(Offset(width * 0.3f, height * y), Offset(width * 0.7f, height * (y + 0.05f)), 300)
    }

    /**
     * Picks [argb] as the ink. The tool fan (RadialFan) draws no swatches here, so the colour goes
     * to the open canvas's own view model, the one its screen got from the navigation entry.
     */
    private fun pickColour(argb: Int) = rule.runOnUiThread {
        val entries = rule.activity.viewModelStore.let { it.get(it.keys().single { k -> "NavControllerViewModel" in k }) }!!
        val stores = entries.javaClass.getDeclaredField("viewModelStores").apply { isAccessible = true }.get(entries) as Map<*, *>
        stores.values.map { it as ViewModelStore }.flatMap { store -> store.keys().map { store.get(it) } }
            .filterIsInstance<CanvasViewModel>().single().selectColor(argb)
    }

    @Suppress("UNCHECKED_CAST")
    private inline fun <reified T> unused(): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ -> error("unexpected ${m.name}") } as T

    /** Runs one outbox pass the way WorkManager would: the app's worker factory builds the worker. */
    private fun runOutbox(): ListenableWorker.Result {
        val factory = (rule.activity.application as Configuration.Provider).workManagerConfiguration.workerFactory
        val parameters = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            background, Dispatchers.IO, WorkManagerTaskExecutor(background), factory, unused(), unused())
        val worker = factory.createWorker(rule.activity, OutboxWorker::class.java.name, parameters) as OutboxWorker
        val result = background.submit<ListenableWorker.Result> { runBlocking { worker.doWork() } }
        until(30_000) { result.isDone }
        return result.get()
    }

    /** A new user in a group with Bob draws a note in red and blue and sends it; returns Bob and the note. */
    private fun newNoteSent(): Triple<Bob, String, String> {
        val email = rule.signUp("Ada")
        await(text(R.string.home_empty_title))
        val bob = Bob()
        val me = synchronized(Store) { Store.users.values.first { it.email == email }.userId }
        val group = bob.call("POST", "conversations", """{"name":"Sketches"}""").getValue("conversationId").jsonPrimitive.content
        bob.call("POST", "conversations/$group/members", """{"userId":"$me"}""")
        open("nibi://conversation/$group")
        tap(text(R.string.conversation_new_note))
        tap(text(R.string.new_note_blank))
        await(text(R.string.canvas_post))
        pickColour(RED)
        stroke(0.3f)
        pickColour(BLUE)
        stroke(0.45f)
        tap(text(R.string.canvas_post))
        until(60_000) { shown(noteCard) }
        val note = synchronized(Store) { Store.notes.values.first { it.conversationId == group }.noteId }
        assertEquals(ListenableWorker.Result.success(), runOutbox())
        return Triple(bob, group, note)
    }

    private val noteCard get() = SemanticsMatcher("a note card") {
        it.config.getOrNull(SemanticsActions.OnClick)?.label == text(R.string.note_action_open)
    }

    /** Signs the user out again: the stores below are one per process, and later tests start as new users. */
    @After
    fun signOut() = runBlocking {
        FirebaseAuth.getInstance().signOut()
        val context = rule.activity.applicationContext
        listOf(context.sessionStore, context.accountSessionStore, context.credentialStore).forEach { it.edit { prefs -> prefs.clear() } }
    }

    @Test
    fun strokesInTwoColoursReachTheOtherPerson() {
        // Drawn by touch in red and blue, sent through the outbox: Bob decodes revision 1 with both colours.
        val (bob, _, note) = newNoteSent()
        assertEquals(listOf(RED, BLUE), bob.strokeColours(note, bob.revisions(note).single()))
    }

    companion object {
        private const val RED = 0xFFE53935.toInt()
        private const val BLUE = 0xFF1E88E5.toInt()

        @BeforeClass
        @JvmStatic
        fun backend() {
            TestApp.start()
        }
    }
}
