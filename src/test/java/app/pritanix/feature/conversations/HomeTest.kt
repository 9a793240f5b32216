package app.pritanix.feature.conversations

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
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
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Home: the conversations the server holds, the add menu's routes, and the tile layout kept. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule(order = 0)
    val fresh = FreshInstall()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /** Signs a new user up and has another user put them in a group named [name] on the server. */
    private fun signedUpIntoGroup(name: String): String {
        val email = rule.signUp("Di")
        rule.awaitText(text(R.string.home_empty_title))
        val eve = OtherUser("Eve")
        val group = eve.call("POST", "conversations", """{"name":"$name"}""").string("conversationId")
        eve.call("POST", "conversations/$group/members", """{"userId":"${serverUser(email).userId}"}""")
        return group
    }

    private fun shown(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun homeShowsTheServersConversationsAndItsAddMenuRoutes() {
        signedUpIntoGroup("Picnic")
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
    fun aResizedTileKeepsItsSizeAcrossARelaunch() {
        val group = signedUpIntoGroup("Choir")
        rule.activityRule.scenario.close()
        val resize = { size: TileSize -> text(R.string.home_resize) + " " + size.label }
        // The tile's menu offers every size but the one the tile has.
        val menuSize = {
            rule.awaitText("Choir")
            rule.onNodeWithText("Choir").performTouchInput { longClick() }
            rule.awaitText(text(R.string.home_leave_group))
            TileSize.entries.single { !shown(resize(it)) }
        }
        val stored = AtomicReference<HomeLayoutChoices>()
        val watch = CoroutineScope(Dispatchers.IO).launch {
            HomeLayoutStore(ApplicationProvider.getApplicationContext()).choices.collect(stored::set)
        }
        val target = relaunch().use {
            val target = TileSize.entries.first { it != menuSize() }
            rule.onNodeWithText(resize(target)).performClick()
            rule.waitUntil(10_000) { idleMain(); stored.get()?.sizes?.get(group) == target }
            target
        }
        watch.cancel()
        relaunch().use { assertEquals(target, menuSize()) }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            TestApp.start()
        }
    }
}
