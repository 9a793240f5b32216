package app.pritanix.feature.canvas

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import app.pritanix.MainActivity
import app.pritanix.TestApp
import app.pritanix.core.R
import app.pritanix.freshProcess
import app.pritanix.friendsChat
import app.pritanix.idleMain
import app.pritanix.messagingService
import app.pritanix.networkUp
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendServer
import stubs.backend.Store

/** Reopening a note to edit it, and its history: the other person drew revision 1, the user adds 2. */
@RunWith(RobolectricTestRunner::class)
class NoteHistoryJobTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() = freshProcess()

    private fun text(id: Int) = rule.activity.getString(id)

    private fun until(timeout: Long = 30_000, condition: () -> Boolean) =
        rule.waitUntil(timeout) { networkUp(); idleMain(); condition() }

    private fun count(matcher: SemanticsMatcher) = rule.onAllNodes(matcher).fetchSemanticsNodes().size

    /** A node whose click (or custom action) is labelled [label]. */
    private fun actionLabelled(label: String) = SemanticsMatcher("action $label") { node ->
        node.config.getOrNull(SemanticsActions.OnClick)?.label == label ||
            node.config.getOrNull(SemanticsActions.CustomActions).orEmpty().any { it.label == label }
    }

    /** The note's revisions on the server, oldest first: (author user id, sequence), read over HTTP as the app user's device. */
    private fun revisions(noteId: String, me: String): List<Pair<String, Int>> {
        val (uid, device) = synchronized(Store) {
            Store.users.getValue(me).uid to Store.devices.values.first { it.userId == me }.deviceId
        }
        val request = Request.Builder().url(TestApp.start() + "api/v1/notes/$noteId/revisions")
            .header("Authorization", "Bearer ${BackendServer.tokenFor(uid)}").header("X-Device-Id", device).build()
        val answer = OkHttpClient().newCall(request).execute().use { Json.parseToJsonElement(it.body!!.string()).jsonObject }
        return answer.getValue("revisions").jsonArray.map { it.jsonObject }
            .map { it.getValue("authorUserId").jsonPrimitive.content to it.getValue("sequence").jsonPrimitive.content.toInt() }
    }

    private fun openChat(chat: String) =
        rule.runOnUiThread { rule.activity.deliver(Intent(Intent.ACTION_VIEW, Uri.parse("nibi://conversation/$chat"))) }

    /**
     * Pia draws a note in her chat with the user (revision 1); the user opens it from the thread,
     * adds a stroke by touch and posts. Returns the chat, the note and the user's id once the server holds
     * revision 2.
     */
    private fun editedToRevisionTwo(): Triple<String, String, String> {
        val (peer, chat) = rule.friendsChat(messagingService())
        val note = peer.draw(chat, 0xFFCC2222.toInt()).first
        val me = synchronized(Store) { Store.conversations.getValue(chat).members.keys.single { it != peer.userId } }
        openChat(chat)
        val open = actionLabelled(text(R.string.note_action_open))
        until { count(open) > 0 }
        rule.onAllNodes(open).onFirst().performClick()
        // A stroke across the paper; one drawn before the note has loaded is ignored, so draw until undo offers it.
        val undo = hasContentDescription(text(R.string.common_undo)) and isEnabled()
        until {
            if (count(undo) == 0) {
                rule.onRoot().performTouchInput { swipe(Offset(width * 0.3f, height * 0.4f), Offset(width * 0.7f, height * 0.45f), 300) }
            }
            count(undo) > 0
        }
        rule.onNode(hasContentDescription(text(R.string.canvas_post))).performClick()
        until(60_000) { revisions(note, me).size == 2 }
        return Triple(chat, note, me)
    }

    @Test
    fun reopenedEditedAndSentNoteBecomesRevisionTwo() {
        val (_, note, me) = editedToRevisionTwo()
        assertEquals(me to 2, revisions(note, me).last())
    }

    @Test
    fun historyShowsBothRevisionsAndRemovingTheNewestLeavesOne() {
        val (chat, note, me) = editedToRevisionTwo()
        // Opened again, the thread reads the note's second revision from the app's cache and its card offers the history.
        openChat(chat)
        val history = actionLabelled(text(R.string.note_view_history))
        until { count(history) > 0 }
        val viewHistory = rule.onAllNodes(history).onFirst().fetchSemanticsNode().config[SemanticsActions.CustomActions]
            .single { it.label == text(R.string.note_view_history) }
        rule.runOnUiThread { viewHistory.action() }
        val page = hasContentDescription(text(R.string.history_revision_from).substringBefore(" %"), substring = true)
        until { count(page) == 2 }
        val remove = hasContentDescription(text(R.string.history_remove))
        until { count(remove) > 0 }
        rule.onNode(remove).performClick()
        rule.onNode(hasText(text(R.string.history_remove_confirm))).performClick()
        until { count(page) == 1 }
        assertEquals(listOf(1), revisions(note, me).map { it.second })
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            TestApp.start()
            freshProcess()
        }
    }
}
