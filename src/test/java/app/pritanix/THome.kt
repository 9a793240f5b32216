package app.pritanix

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import kotlin.properties.ReadOnlyProperty
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import app.pritanix.core.R
import com.google.firebase.auth.FirebaseAuth
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendServer
import stubs.backend.Store

// Helpers shared by the UI tests (start, home, settings, canvas).

/** The app's string [id]. */
internal fun text(id: Int, vararg args: Any): String =
    ApplicationProvider.getApplicationContext<Context>().getString(id, *args)

/** Waits until a node shows [text]. */
internal fun ComposeTestRule.awaitText(text: String, timeoutMillis: Long = 15_000) =
    waitUntil(timeoutMillis) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

/** Runs what is due on the main looper (view model work resumes there). */
internal fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Taps the first node labelled [label] (text or content description) once it shows, running the main looper meanwhile. */
internal fun ComposeTestRule.tap(label: String) {
    val labelled = hasText(label) or hasContentDescription(label)
    waitUntil(20_000) { idleMain(); onAllNodes(labelled).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(labelled).onFirst().performClick()
}

/** A new user signs up, Bob adds them to his group, and they open a blank new note there; returns the group's id. */
internal fun AndroidComposeTestRule<*, MainActivity>.blankNoteInBobsGroup(): String {
    val email = signUp("Ada")
    waitUntil(20_000) { idleMain(); onAllNodes(hasText(text(R.string.home_empty_title))).fetchSemanticsNodes().isNotEmpty() }
    val bob = OtherUser("Bob")
    val group = bob.call("POST", "conversations", """{"name":"Sketches"}""").string("conversationId")
    bob.call("POST", "conversations/$group/members", """{"userId":"${serverUser(email).userId}"}""")
    runOnUiThread { activity.deliver(Intent(Intent.ACTION_VIEW, Uri.parse("nibi://conversation/$group"))) }
    tap(text(R.string.conversation_new_note))
    tap(text(R.string.new_note_blank))
    return group
}

/** Makes an account for [email] on the sign-in service, as an earlier sign-up would have. */
internal fun existingAccount(email: String, password: String) {
    FirebaseAuth.getInstance().run {
        createUserWithEmailAndPassword(email, password)
        signOut()
    }
}

/** Starts MainActivity again as the launcher would, or with the view [link]. */
internal fun relaunch(link: String? = null): ActivityScenario<MainActivity> {
    val context = ApplicationProvider.getApplicationContext<Context>()
    val intent = link?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
        ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    return ActivityScenario.launch(intent.setClass(context, MainActivity::class.java))
}

/** The other person: a user acting through the server's HTTP API with their own token and enrolled device. */
internal class OtherUser(name: String) {
    private val uid = "${name.lowercase()}-${System.nanoTime()}"
    private val token = BackendServer.tokenFor(uid, "$uid@example.org", name)
    private val http = OkHttpClient()
    private var deviceId: String? = null

    init {
        deviceId = call("POST", "accounts/firebase/devices", """{"installationId":"i-$uid","identityPublicKey":"k-$uid"}""")
            .string("deviceId")
    }

    /** Calls `api/v1/[path]` and returns the JSON answer; a refusal fails the test. */
    fun call(method: String, path: String, body: String? = null): JsonObject {
        val request = Request.Builder().url(TestApp.start() + "api/v1/" + path)
            .header("Authorization", "Bearer $token")
            .apply { deviceId?.let { header("X-Device-Id", it) } }
            .method(method, body?.toRequestBody("application/json".toMediaType()))
            .build()
        http.newCall(request).execute().use { response ->
            val answer = response.body!!.string()
            check(response.isSuccessful) { "$method $path: ${response.code} $answer" }
            return Json.parseToJsonElement(answer).jsonObject
        }
    }
}

/** The string field [name] of a JSON answer. */
internal fun JsonObject.string(name: String): String = getValue(name).jsonPrimitive.content

/** The server's record of the account signed up with [email]. */
internal fun serverUser(email: String) = synchronized(Store) { Store.users.values.first { it.email == email } }

/** The files declaring the app's DataStores, each kept once per process by its delegate. */
private val dataStoreFiles = listOf(
    "app.pritanix.data.identity.SessionStoreKt", "app.pritanix.data.identity.CredentialStoreKt",
    "app.pritanix.data.identity.AccountSessionStoreKt", "app.pritanix.data.preferences.AppPreferencesKt",
    "app.pritanix.data.preferences.MutedConversationsStoreKt", "app.pritanix.data.preferences.HomeLayoutStoreKt",
    "app.pritanix.data.preferences.SavedColoursStoreKt",
)

/**
 * Starts each test as a fresh install: Robolectric runs every test in one process, where the app's
 * DataStores (one per process) would still hold the session of an earlier test. Put it before the
 * compose rule, which launches the activity.
 */
class FreshInstall : ExternalResource() {
    override fun before() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val stores = dataStoreFiles.flatMap { name ->
            Class.forName(name).declaredFields.filter { ReadOnlyProperty::class.java.isAssignableFrom(it.type) }.map {
                it.isAccessible = true
                @Suppress("UNCHECKED_CAST")
                (it.get(null) as ReadOnlyProperty<Context, DataStore<Preferences>>).getValue(context, ::dataStoreFiles)
            }
        }
        // DataStore writes on its own IO scope, never on the main looper.
        runBlocking { stores.forEach { store -> store.edit { it.clear() } } }
    }
}
