package app.pritanix.feature.canvas

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import app.pritanix.MainActivity
import app.pritanix.OtherUser
import app.pritanix.TestApp
import app.pritanix.awaitText
import app.pritanix.core.R
import app.pritanix.idleMain
import app.pritanix.serverUser
import app.pritanix.signUp
import app.pritanix.string
import app.pritanix.text
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The canvas's tool fan as a new user works it: open, pick a colour, pick a tool, close, the picture and text entries. */
@RunWith(RobolectricTestRunner::class)
class RadialFanTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun until(condition: () -> Boolean) = rule.waitUntil(20_000) { idleMain(); condition() }

    private fun shown(matcher: SemanticsMatcher) = rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    private fun tap(label: String) {
        val matcher = hasText(label) or hasContentDescription(label)
        until { shown(matcher) }
        rule.onAllNodes(matcher).onFirst().performClick()
    }

    @Test
    fun fanPicksColourAndToolThenCloses() {
        val email = rule.signUp("Ada")
        rule.awaitText(text(R.string.home_empty_title))
        val bob = OtherUser("Bob")
        val group = bob.call("POST", "conversations", """{"name":"Sketches"}""").string("conversationId")
        bob.call("POST", "conversations/$group/members", """{"userId":"${serverUser(email).userId}"}""")
        rule.runOnUiThread { rule.activity.deliver(Intent(Intent.ACTION_VIEW, Uri.parse("nibi://conversation/$group"))) }
        tap(text(R.string.conversation_new_note))
        tap(text(R.string.new_note_blank))
        tap(text(R.string.canvas_tools_open, text(R.string.tool_brush)))
        // The swatch picked is the canvas's ink: it comes back as the chosen one.
        tap(text(R.string.colour_red))
        until { shown(hasContentDescription(text(R.string.colour_red)) and isSelected()) }
        // The tool picked is the one in hand; tapping it again, centred, closes the fan.
        tap(text(R.string.tool_pencil))
        until { shown(hasContentDescription(text(R.string.tool_pencil)) and isSelected()) }
        tap(text(R.string.tool_pencil))
        until { shown(hasContentDescription(text(R.string.canvas_tools_open, text(R.string.tool_pencil)))) }
        // The picture and text entries bring their own rows: a frame without border, a text box without background.
        tap(text(R.string.canvas_tools_open, text(R.string.tool_pencil)))
        tap(text(R.string.tool_image))
        until { shown(hasContentDescription(text(R.string.fan_no_border)) and isSelected()) }
        tap(text(R.string.tool_write))
        until { shown(hasContentDescription(text(R.string.fan_no_background)) and isSelected()) }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            TestApp.start()
        }
    }
}
