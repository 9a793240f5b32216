/*
 * Robolectric UI tests of the home screen against a backend started once per class: a user signs
 * up in the app, another server user puts them into named groups, and the tests then drive the add
 * menu and the tile gestures. The layout test watches the stored layout choices from a background
 * coroutine, so its checks read what was persisted rather than what is drawn. Two relaunches then
 * show that a persisted pin lasts across activity instances and can be removed.
 */
package app.pritanix.feature.conversations

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.height
import androidx.compose.ui.unit.width
import androidx.test.core.app.ApplicationProvider
import app.pritanix.FreshInstall
import app.pritanix.MainActivity
import app.pritanix.OtherUser
import app.pritanix.TestApp
import app.pritanix.awaitText
import app.pritanix.core.R
import app.pritanix.idleMain
import app.pritanix.data.preferences.HomeLayoutStore
import app.pritanix.domain.home.HomeLayoutChoices
import app.pritanix.domain.home.TileSize
import app.pritanix.relaunch
import app.pritanix.serverUser
import app.pritanix.signUp
import app.pritanix.string
import app.pritanix.text
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Home: the conversations the server holds, the add menu's routes, and the tiles resized, moved and kept. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * Order 0 makes this rule wrap the compose rule, so its setup runs before MainActivity is
     * launched.
     */
    @get:Rule(order = 0)
    val fresh = FreshInstall()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /** Signs a new user up and has another user put them in a group of each of [names] on the server. */
    private fun signedUpIntoGroups(vararg names: String): List<String> {
        val email = rule.signUp("Di")
        rule.awaitText(text(R.string.home_empty_title))
        val eve = OtherUser("Eve")
        // Group ids come back in the order of names, so callers can destructure them; Eve creates
        // each group and then adds the new user by the server's user id for her email.
        return names.map { name ->
            val group = eve.call("POST", "conversations", """{"name":"$name"}""").string("conversationId")
            eve.call("POST", "conversations/$group/members", """{"userId":"${serverUser(email).userId}"}""")
            group
        }
    }

    @Test
    fun homeShowsTheServersConversationsAndItsAddMenuRoutes() {
        signedUpIntoGroups("Picnic")
        // Each pair is a menu entry and a text that proves its screen opened; waiting for Picnic
        // after going back shows home is shown again.
        listOf(
            R.string.home_menu_add_friend_partner to R.string.invite_choice_helper,
            R.string.home_menu_scan to R.string.scanner_permission,
            R.string.home_menu_create_group to R.string.new_group_title,
            R.string.home_menu_contacts to R.string.contacts_empty_title,
        ).forEach { (entry, screen) ->
            rule.onNodeWithContentDescription(text(R.string.common_fab_add)).performClick()
            rule.onNodeWithText(text(entry)).performClick()
            rule.awaitText(text(screen))
            rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
            // Back on home, which fetches the conversations again and shows the new group.
            rule.awaitText("Picnic")
        }
    }

    @Test
    fun tilesAreResizedByTheirGripsMovedByDragAndKeptAcrossARelaunch() {
        // Only Alpha's id is kept; Beta is needed just to share the page.
        val (alpha) = signedUpIntoGroups("Alpha", "Beta")
        rule.activityRule.scenario.close()
        val stored = AtomicReference<HomeLayoutChoices>()
        // Each emission of the persisted choices is copied into stored, so the waits below can
        // poll saved state; the collector is cancelled at the end of the test.
        val watch = CoroutineScope(Dispatchers.IO).launch {
            HomeLayoutStore(ApplicationProvider.getApplicationContext()).choices.collect(stored::set)
        }
        val hold = { name: String, menuEntry: Int ->
            rule.onNodeWithText(name).performTouchInput { longClick() }
            rule.onNodeWithText(text(menuEntry)).performClick()
        }
        relaunch().use {
            rule.awaitText("Beta")
            // Two tiles share the page at 2x2; Alpha's bottom-right grip pulled one cell in makes it 1x1.
            hold("Alpha", R.string.home_resize)
            val tile = rule.onNodeWithText("Alpha").getUnclippedBoundsInRoot()
            // Bounds are in dp, so half the tile's width times density gives one cell in pixels: a
            // 300dp tile at density 2 gives a 300px cell.
            val cell = tile.width.value / 2 * rule.density.density
            val row = tile.height.value / 2 * rule.density.density
            rule.onAllNodesWithContentDescription(text(R.string.home_resize))[3].performTouchInput {
                down(center)
                // Four quarter-cell steps add up to one full cell up and to the left.
                repeat(4) { moveBy(Offset(-cell / 4, -row / 4)) }
                up()
            }
            // The safe calls let the wait run before the store has emitted anything.
            rule.waitUntil(10_000) { idleMain(); stored.get()?.sizes?.get(alpha) == TileSize.ONE_BY_ONE }
            // Held, then carried one cell right: pinned at the cell it lands on, the one beside it.
            val from = stored.get().spots.getValue(alpha)
            rule.onNodeWithText("Alpha").performTouchInput {
                down(center)
                // A zero move lasting 100ms past the long-press timeout holds the finger down
                // before the drag begins.
                moveBy(Offset.Zero, delayMillis = viewConfiguration.longPressTimeoutMillis + 100)
                repeat(4) { moveBy(Offset(cell / 4, 0f)) }
                up()
            }
            rule.waitUntil(10_000) { idleMain(); stored.get()?.pins?.get(alpha) != null }
            val pin = stored.get().pins.getValue(alpha)
            // The drag must change only the column, by one, leaving page and row as they were.
            assertEquals(listOf(from.page, from.column + 1, from.row), listOf(pin.page, pin.column, pin.row))
        }
        relaunch().use {
            rule.awaitText("Alpha")
            // Alpha stands in the right column, beside Beta.
            assertTrue(rule.onNodeWithText("Alpha").getUnclippedBoundsInRoot().left > rule.onNodeWithText("Beta").getUnclippedBoundsInRoot().left)
            hold("Alpha", R.string.home_unpin)
            // The plain get is used because stored has held a value since the first relaunch.
            rule.waitUntil(10_000) { idleMain(); stored.get().pins[alpha] == null }
            // A short tap still opens the conversation.
            rule.onNodeWithText("Alpha").performClick()
            rule.awaitText(text(R.string.conversation_empty_title))
        }
        watch.cancel()
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            TestApp.start()
        }
    }
}
