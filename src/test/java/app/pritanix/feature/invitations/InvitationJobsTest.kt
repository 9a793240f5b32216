package app.pritanix.feature.invitations

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.pritanix.MainActivity
import app.pritanix.TestApp
import app.pritanix.core.R
import app.pritanix.core.ui.QrEncoder
import app.pritanix.newEmail
import app.pritanix.signUp
import com.google.firebase.auth.FirebaseAuth
import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import kotlin.properties.ReadOnlyProperty
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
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
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendServer
import stubs.backend.Store

/**
 * Invitations, friends and partner, tried by two new users: B signs up through the app, A (the
 * other person) acts through the replacement server's HTTP API with their own token and device.
 */
@RunWith(RobolectricTestRunner::class)
class InvitationJobsTest {
    /**
     * Each test starts as a fresh install and leaves none of its session behind: the app's
     * DataStores (one per process, kept by their delegates) outlive the app between tests.
     */
    @get:Rule(order = 0)
    val freshInstall = object : ExternalResource() {
        override fun before() = clearSession()

        override fun after() = clearSession()

        private fun clearSession() {
            val context = ApplicationProvider.getApplicationContext<Context>()
            val stores = listOf("SessionStoreKt", "CredentialStoreKt", "AccountSessionStoreKt").flatMap { file ->
                Class.forName("app.pritanix.data.identity.$file").declaredFields
                    .filter { ReadOnlyProperty::class.java.isAssignableFrom(it.type) }
                    .map {
                        it.isAccessible = true
                        @Suppress("UNCHECKED_CAST")
                        (it.get(null) as ReadOnlyProperty<Context, DataStore<Preferences>>).getValue(context, ::storeKey)
                    }
            }
            // DataStore writes on its own IO scope, never on the main looper.
            runBlocking { stores.forEach { store -> store.edit { it.clear() } } }
        }
    }

    /** Effects (rememberCoroutineScope) resume on the main thread as on a device, not on the thread a call returned on. */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    private fun text(id: Int, vararg args: Any) = rule.activity.getString(id, *args)

    private fun waitFor(shown: String) = rule.waitUntil(15_000) {
        rule.onAllNodes(hasText(shown)).fetchSemanticsNodes().isNotEmpty()
    }

    /** B signs up through onboarding and lands on the empty home. */
    private fun signUpB(): String {
        waitFor(text(R.string.onboarding_display_name))
        return rule.signUp("Bea").also { waitFor(text(R.string.home_empty_title)) }
    }

    /** Opens [link] in the running app the way the host hands it a new intent. */
    private fun open(link: String) = rule.activity.deliver(Intent(Intent.ACTION_VIEW, Uri.parse(link)))

    @Test
    fun bScansAsLinkBecomesFriendsThenAcceptsAsPartnerProposal() {
        val email = signUpB()
        val ann = Peer("Ann")
        val url = ann.call("POST", "invitations", """{"relationshipType":"FRIEND"}""").str("url")

        // A's QR image, as the app draws it, read by the app's own analyser: the scan's link.
        val scanned = mutableListOf<String>()
        QrAnalyzer { scanned += it }.analyze(QrScanTest.Frame(QrEncoder.encode(url, size = 300), padding = 0))
        open(scanned.single())

        waitFor(text(R.string.preview_add_person, "Ann"))
        rule.onNodeWithText(text(R.string.preview_add_friend)).performClick()
        // The shared conversation opens; A sees B and the same conversation.
        waitFor(text(R.string.conversation_empty_title))
        assertEquals("Bea", ann.call("GET", "relationships")["relationships"]!!.jsonArray.single().jsonObject["peer"]!!.jsonObject.str("displayName"))
        val shared = ann.call("GET", "conversations")["conversations"]!!.jsonArray.single().jsonObject
        assertEquals(setOf("Ann", "Bea"), shared["members"]!!.jsonArray.map { it.jsonObject.str("displayName") }.toSet())

        // A proposes; back from the conversation, home opens its add menu on its own: B goes to contacts.
        val bea = synchronized(Store) { Store.users.values.single { it.email == email }.userId }
        ann.call("POST", "partner-requests", """{"userId":"$bea"}""")
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor(text(R.string.home_menu_contacts))
        rule.onNodeWithText(text(R.string.home_menu_contacts)).performClick()
        waitFor(text(R.string.contacts_wants_partner))
        assertTrue(rule.onAllNodes(hasText("Ann")).fetchSemanticsNodes().isNotEmpty())
        rule.onNodeWithText(text(R.string.contacts_be_partners)).performClick()

        waitFor(text(R.string.celebration_subtitle))
        assertTrue(rule.onAllNodes(hasText("You and Ann are now", substring = true)).fetchSemanticsNodes().isNotEmpty())
        // Continue opens the shared conversation.
        rule.onNodeWithText(text(R.string.celebration_continue)).performClick()
        waitFor(text(R.string.conversation_empty_title))
        assertEquals("PARTNER", ann.call("GET", "relationships")["relationships"]!!.jsonArray.single().jsonObject.str("type"))
    }

    @Test
    fun revokedAndExpiredLinksAreRefused() {
        signUpB()
        val ann = Peer("Ann")
        val revoked = ann.call("POST", "invitations", """{"relationshipType":"FRIEND"}""")
        ann.call("DELETE", "invitations/${revoked.str("invitationId")}")
        val expired = ann.call("POST", "invitations", """{"relationshipType":"FRIEND","expiresInSeconds":0}""")

        open(revoked.str("url"))
        waitFor(text(R.string.preview_problem_gone))
        open(expired.str("url"))
        waitFor(text(R.string.preview_problem_expired))
        assertTrue(ann.call("GET", "relationships")["relationships"]!!.jsonArray.isEmpty())
    }

    @Test
    fun aPreviewOpenedByALinkLeadsHomeByEveryWayOut() {
        val email = signUpB()
        val ann = Peer("Ann").call("POST", "invitations", """{"relationshipType":"FRIEND"}""").str("url")
        val own = Peer("Bea", FirebaseAuth.getInstance().currentUser!!.uid, email)
            .call("POST", "invitations", """{"relationshipType":"FRIEND"}""").str("url")
        // The link replaces the running app's screens: each way out of its preview ends on home.
        listOf(
            ann to { rule.onNodeWithText(text(R.string.join_not_now)).performClick() },
            ann to { rule.onNodeWithContentDescription(text(R.string.common_back)).performClick() },
            own to { rule.onNodeWithText(text(R.string.common_close)).performClick() },
        ).forEach { (link, wayOut) ->
            open(link)
            waitFor(if (link == own) text(R.string.preview_own_invitation) else text(R.string.preview_add_person, "Ann"))
            wayOut()
            waitFor(text(R.string.home_empty_title))
        }
    }

    @Test
    fun incomingFriendRequestsAreAcceptedOrDeclinedInContacts() {
        val email = signUpB()
        val bea = synchronized(Store) { Store.users.values.single { it.email == email }.userId }
        val ann = Peer("Ann")
        val cal = Peer("Cal")
        ann.call("POST", "friend-requests", """{"userId":"$bea"}""")
        cal.call("POST", "friend-requests", """{"userId":"$bea"}""")

        rule.onNodeWithText(text(R.string.home_add_people)).performClick()
        waitFor(text(R.string.contacts_title))
        rule.onNodeWithText(text(R.string.contacts_title)).performClick()
        waitFor("Cal")
        // Requests are listed in the order they came: Ann's first.
        rule.onAllNodesWithText(text(R.string.contacts_accept))[0].performClick()
        waitFor(text(R.string.contacts_now_friends))
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text(R.string.contacts_accept)).fetchSemanticsNodes().size == 1 }
        rule.onNodeWithText(text(R.string.contacts_decline)).performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Cal").fetchSemanticsNodes().isEmpty() }

        assertEquals("FRIEND", ann.call("GET", "relationships")["relationships"]!!.jsonArray.single().jsonObject.str("type"))
        assertTrue(cal.call("GET", "relationships")["relationships"]!!.jsonArray.isEmpty())
        assertTrue(cal.call("GET", "friend-requests")["outgoing"]!!.jsonArray.isEmpty())
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            TestApp.start()
        }
    }

    /** The other person: a new account with its own token and enrolled device, calling the server's HTTP API. */
    private class Peer(
        name: String,
        private val uid: String = "uid-${name.lowercase()}-${System.nanoTime()}",
        email: String = newEmail(name.lowercase()),
    ) {
        private val http = OkHttpClient()
        private val base = TestApp.start() + "api/v1/"
        private val token = BackendServer.tokenFor(uid, email, name)
        private var deviceId: String? = null

        init {
            deviceId = call("POST", "accounts/firebase/devices", """{"installationId":"$uid","identityPublicKey":"key-$uid"}""")
                .str("deviceId")
        }

        fun call(method: String, path: String, body: String? = null): JsonObject {
            val request = Request.Builder().url(base + path)
                .header("Authorization", "Bearer $token")
                .apply { deviceId?.let { header("X-Device-Id", it) } }
                .method(method, body?.toRequestBody("application/json".toMediaType()))
                .build()
            http.newCall(request).execute().use { response ->
                val text = response.body!!.string()
                assertTrue("$method $path: ${response.code} $text", response.isSuccessful)
                return Json.parseToJsonElement(text).jsonObject
            }
        }
    }
}

private fun JsonObject.str(name: String): String = this[name]!!.jsonPrimitive.content

/** Any property: a DataStore delegate reads none of it. */
private val storeKey = Unit
