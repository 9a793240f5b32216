package app.pritanix.feature.canvas

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import app.pritanix.MainActivity
import app.pritanix.TestApp
import app.pritanix.blankNoteInBobsGroup
import app.pritanix.core.R
import app.pritanix.idleMain
import app.pritanix.tap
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

    @Test
    fun fanPicksColourAndToolThenCloses() {
        rule.blankNoteInBobsGroup()
        rule.tap(text(R.string.canvas_tools_open, text(R.string.tool_brush)))
        // The swatch picked is the canvas's ink: it comes back as the chosen one.
        rule.tap(text(R.string.colour_red))
        until { shown(hasContentDescription(text(R.string.colour_red)) and isSelected()) }
        // The tool picked is the one in hand; tapping it again, centred, closes the fan.
        rule.tap(text(R.string.tool_pencil))
        until { shown(hasContentDescription(text(R.string.tool_pencil)) and isSelected()) }
        rule.tap(text(R.string.tool_pencil))
        until { shown(hasContentDescription(text(R.string.canvas_tools_open, text(R.string.tool_pencil)))) }
        // The picture and text entries bring their own rows: a frame without border, a text box without background.
        rule.tap(text(R.string.canvas_tools_open, text(R.string.tool_pencil)))
        rule.tap(text(R.string.tool_image))
        until { shown(hasContentDescription(text(R.string.fan_no_border)) and isSelected()) }
        rule.tap(text(R.string.tool_write))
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
