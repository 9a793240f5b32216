package app.pritanix.feature.conversations

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.pritanix.FreshInstall
import app.pritanix.MainActivity
import app.pritanix.OtherUser
import app.pritanix.TestApp
import app.pritanix.awaitText
import app.pritanix.core.R
import app.pritanix.serverUser
import app.pritanix.signUp
import app.pritanix.string
import app.pritanix.text
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Home: the conversations the server holds, and the add menu's routes. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule(order = 0)
    val fresh = FreshInstall()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /** Signs a new user up and has another user put them in a group named [name] on the server. */
    private fun signedUpIntoGroup(name: String) {
        val email = rule.signUp("Di")
        rule.awaitText(text(R.string.home_empty_title))
        val eve = OtherUser("Eve")
        val group = eve.call("POST", "conversations", """{"name":"$name"}""").string("conversationId")
        eve.call("POST", "conversations/$group/members", """{"userId":"${serverUser(email).userId}"}""")
    }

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

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            TestApp.start()
        }
    }
}
