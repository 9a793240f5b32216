package app.pritanix.feature.conversations

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.startup.InitializationProvider
import app.pritanix.MainActivity
import app.pritanix.TestApp
import app.pritanix.core.R
import app.pritanix.friendsChat
import app.pritanix.idleMain
import app.pritanix.messagingService
import app.pritanix.notePush
import app.pritanix.offMain
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** A note push while its thread is open on screen. */
@RunWith(RobolectricTestRunner::class)
class OpenThreadPushTest {
    /**
     * Android creates androidx.startup's provider with the process, which starts the app's process
     * lifecycle (what tells the messaging service the app is in front); Robolectric creates
     * providers only on first use, so it is created here, as the host would, before the activity.
     */
    @get:Rule(order = 0)
    val startup = object : ExternalResource() {
        override fun before() {
            Robolectric.setupContentProvider(InitializationProvider::class.java, "app.pritanix.androidx-startup")
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun notePushWithItsThreadOpenShowsTheNoteThere() {
        val service = messagingService()
        val (peer, conversationId) = rule.friendsChat(service)
        rule.runOnUiThread { rule.activity.deliver(Intent(Intent.ACTION_VIEW, Uri.parse("nibi://conversation/$conversationId"))) }
        val shown = { matcher: SemanticsMatcher -> idleMain(); rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        rule.waitUntil(20_000) { shown(hasText(rule.activity.getString(R.string.conversation_empty_body))) }
        val note = peer.draw(conversationId, 0xFF22AA44.toInt())

        // In the foreground the push of Pia's new note goes to the open thread, which fetches and shows it.
        rule.offMain { service.onMessageReceived(notePush(conversationId, note, eventType = "NOTE_CREATED")) }
        rule.waitUntil(20_000) { shown(hasContentDescription(rule.activity.getString(R.string.note_description, ""), substring = true)) }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            TestApp.start()
        }
    }
}
