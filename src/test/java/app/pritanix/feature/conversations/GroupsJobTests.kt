package app.pritanix.feature.conversations

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isHeading
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import app.pritanix.MainActivity
import app.pritanix.TestApp
import app.pritanix.core.R
import app.pritanix.data.revision.RevisionCodec
import app.pritanix.domain.drawing.CanvasAspectRatio
import app.pritanix.signUp
import com.google.firebase.auth.FirebaseAuth
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendServer

/**
 * Conversations and groups as a new user meets them: the app's user signs up through onboarding
 * and drives the app's screens; the people they share with act on the replacement server over its
 * HTTP API, each with a stand-in token and an enrolled device of their own. One app per JVM
 * (`*JobTest` classes run in forks of their own, see the pom).
 */
@RunWith(RobolectricTestRunner::class)
abstract class GroupsJobBase {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val http = OkHttpClient()

    /** Someone on the server: their stand-in token, enrolled device and user id. */
    protected class Person(val token: String, val device: String, val userId: String)

    protected fun text(id: Int) = rule.activity.getString(id)

    protected fun await(matcher: SemanticsMatcher) = try {
        rule.waitUntil(TIMEOUT) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        throw AssertionError("no ${matcher.description} in\n" + rule.onAllNodes(isRoot()).printToString(Int.MAX_VALUE), e)
    }

    protected fun click(target: SemanticsMatcher) {
        val matcher = target and hasClickAction()
        await(matcher)
        // A node below the fold of a scrolling column is brought into view first, as a user would.
        runCatching { rule.onAllNodes(matcher).onFirst().performScrollTo() }
        rule.onAllNodes(matcher).onFirst().performClick()
    }

    /** Goes back and waits for home. */
    protected fun back() {
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
        await(hasContentDescription(text(R.string.common_fab_add)))
    }

    /** Follows [link] the way the system hands it to the app's task: home, then the link's screen. */
    protected fun open(link: String) = rule.runOnUiThread {
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        rule.activity.deliver(Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(flags))
    }

    /** Signs Ana up through the app and returns her, acting from a second device of hers. */
    protected fun signUpAna(): Person {
        await(hasText(text(R.string.onboarding_display_name)))
        val email = rule.signUp("Ana")
        await(hasText(text(R.string.home_empty_title)))
        return enrol("Ana", FirebaseAuth.getInstance().currentUser!!.uid, email)
    }

    protected fun enrol(name: String, uid: String = "$name${System.nanoTime()}", email: String = "$uid@example.org"): Person {
        val token = BackendServer.tokenFor(uid, email, name)
        val body = """{"installationId":"i${System.nanoTime()}","identityPublicKey":"k-$uid"}"""
        val enrolled = call("POST", "accounts/firebase/devices", token, null, body)
        return Person(token, enrolled.str("deviceId"), enrolled.str("userId"))
    }

    /** [person] invites the app's user as a friend; the app follows the link and adds them. */
    protected fun befriend(person: Person) {
        val token = api("POST", "invitations", person, """{"relationshipType":"FRIEND"}""").str("token")
        open("nibi://invite/$token")
        click(hasText(text(R.string.preview_add_friend)))
        await(hasText(text(R.string.conversation_new_note)))
    }

    /** The one group [person] belongs to, if any. */
    protected fun groupOf(person: Person): String? = api("GET", "conversations", person)["conversations"]!!.jsonArray
        .map { it.jsonObject }.firstOrNull { it.str("type") == "GROUP" }?.str("conversationId")

    protected fun members(person: Person, groupId: String) =
        api("GET", "conversations/$groupId/members", person)["members"]!!.jsonArray.map { it.jsonObject.str("userId") }

    /** A one-revision note as another client posts it: upload slots by size and sha256, the bytes, the commit. */
    protected fun postNote(person: Person, conversationId: String) {
        val noteId = api("POST", "conversations/$conversationId/notes", person, "{}").str("noteId")
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(3, 4, BufferedImage.TYPE_INT_ARGB), "png", it) }.toByteArray()
        val parts = mapOf("delta" to RevisionCodec.encode(CanvasAspectRatio.DEFAULT, emptyList()), "overlay" to png, "composite" to png)
        val request = parts.entries.joinToString(",", "{", "}") { (name, bytes) -> """"$name":{"size":${bytes.size},"sha256":"${sha256(bytes)}"}""" }
        val slots = api("POST", "notes/$noteId/revisions/uploads", person, request)
        for ((name, bytes) in parts) {
            val url = slots["uploads"]!!.jsonObject[name]!!.jsonObject.str("url")
            http.newCall(Request.Builder().url(url).put(bytes.toRequestBody()).build()).execute().use { check(it.isSuccessful) }
        }
        val commit = """{"uploadToken":"${slots.str("uploadToken")}","baseSequence":0,"contentHash":"${sha256(parts.getValue("delta"))}"}"""
        api("POST", "notes/$noteId/revisions", person, commit)
    }

    protected fun api(method: String, path: String, person: Person, body: String? = null) = call(method, path, person.token, person.device, body)

    protected fun call(method: String, path: String, token: String, device: String?, body: String?): JsonObject {
        val request = Request.Builder().url(TestApp.start() + "api/v1/" + path).header("Authorization", "Bearer $token")
            .apply { device?.let { header("X-Device-Id", it) } }.method(method, body?.toRequestBody()).build()
        return http.newCall(request).execute().use { response ->
            val text = response.body!!.string()
            check(response.isSuccessful) { "$method $path: ${response.code} $text" }
            Json.parseToJsonElement(text).jsonObject
        }
    }

    protected fun JsonObject.str(name: String) = this[name]!!.jsonPrimitive.content

    protected fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    companion object {
        const val TIMEOUT = 15_000L

        @BeforeClass
        @JvmStatic
        fun backend() {
            TestApp.start()
        }
    }
}

/** Two users' shared conversation shows both users' notes. */
class SharedConversationJobTest : GroupsJobBase() {
    @Test
    fun sharedConversationShowsBothUsersNotes() {
        val ana = signUpAna()
        val ben = enrol("Ben")
        befriend(ben)
        val conversationId = api("POST", "conversations/direct", ben, """{"userId":"${ana.userId}"}""").str("conversationId")
        postNote(ben, conversationId)
        postNote(ana, conversationId)

        // Back home (where the add menu opens after an accepted invite), the shared conversation
        // opens from its tile and shows both notes.
        back()
        click(hasText(text(R.string.common_close)) and hasAnyAncestor(isDialog()))
        click(hasText("Ben", substring = true))
        val openNote = text(R.string.note_action_open)
        val card = SemanticsMatcher("a note card") { it.config.getOrNull(SemanticsActions.OnClick)?.label == openNote }
        rule.waitUntil(TIMEOUT) { rule.onAllNodes(card).fetchSemanticsNodes().size == 2 }
    }
}

/** A group made through the new-group flow is renamed, trimmed and left. */
class GroupLifecycleJobTest : GroupsJobBase() {
    @Test
    fun groupIsCreatedRenamedTrimmedAndLeft() {
        val ana = signUpAna()
        val ben = enrol("Ben")
        val cleo = enrol("Cleo")
        befriend(ben)
        befriend(cleo)
        // Home opens its add menu on return from an accepted invite.
        back()
        click(hasText(text(R.string.home_menu_create_group)))
        rule.onNode(hasText(text(R.string.group_name))).performTextInput("Crew")
        click(hasText(text(R.string.new_group_continue)))
        click(hasText("Ben"))
        click(hasText("Cleo"))
        click(hasText(text(R.string.new_group_continue)))
        click(hasText(text(R.string.new_group_picture_skip)))
        click(hasText(text(R.string.new_group_done)) and isEnabled())
        val groupId = groupOf(ana)!!
        assertEquals(3, members(ana, groupId).size)

        // The new thread's menu opens the group details.
        click(hasContentDescription(text(R.string.conversation_menu)))
        click(hasText(text(R.string.conversation_menu_view_members)))
        await(hasText(text(R.string.group_members_title)))
        await(hasSetTextAction())
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("Crew two")
        click(hasText(text(R.string.common_save)))
        await(hasText("Crew two") and isHeading())
        assertEquals("Crew two", api("GET", "conversations/$groupId", cleo).str("name"))

        click(hasText("Ben"))
        click(hasText(text(R.string.group_remove_member)) and hasAnyAncestor(isPopup()))
        click(hasText(text(R.string.group_remove_member)) and hasAnyAncestor(isDialog()))
        await(hasText(rule.activity.resources.getQuantityString(R.plurals.conversation_members, 2, 2)))
        assertEquals(listOf(ana.userId, cleo.userId).sorted(), members(cleo, groupId).sorted())

        val leave = text(R.string.group_leave)
        rule.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(leave))
        click(hasText(leave))
        click(hasText(leave) and hasAnyAncestor(isDialog()))
        await(hasContentDescription(text(R.string.common_fab_add)))
        assertEquals(listOf(cleo.userId), members(cleo, groupId))
    }
}

/** A group's join code lets another user in; a wrong code is refused. */
class JoinByCodeJobTest : GroupsJobBase() {
    @Test
    fun joinCodeLetsAnotherUserJoinAndAWrongOneIsRefused() {
        signUpAna()
        val ben = enrol("Ben")
        val groupId = api("POST", "conversations", ben, """{"name":"Book club"}""").str("conversationId")
        val code = api("POST", "conversations/$groupId/invitations", ben, "{}").str("shortCode")

        open("nibi://join/nosuchcode")
        await(hasText(text(R.string.join_invalid_title)))
        click(hasText(text(R.string.common_close)))

        open("nibi://join/$code")
        await(hasText("Book club"))
        click(hasText(text(R.string.join_join_group)))
        await(hasText(text(R.string.conversation_new_note)))
        assertEquals(2, members(ben, groupId).size)
    }
}
