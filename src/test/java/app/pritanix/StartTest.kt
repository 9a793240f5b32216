package app.pritanix

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import app.pritanix.core.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The start: where a launch opens, signed out and in, plain or with a `nibi://` link. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule(order = 0)
    val fresh = FreshInstall()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun signedOutItOpensOnOnboardingAndAMalformedInviteLinkIsAPlainLaunch() {
        rule.awaitText(text(R.string.onboarding_title_signup))
        rule.activityRule.scenario.close()

        // The activity replaces the intent, so it is driven directly rather than by an ActivityScenario,
        // which would wait for an activity holding the link.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("nibi://invite/a%20b"))
        val controller = Robolectric.buildActivity(MainActivity::class.java, link).setup()
        assertEquals(Intent.ACTION_MAIN, controller.get().intent.action)
        assertNull(controller.get().intent.data)
        rule.awaitText(text(R.string.onboarding_title_signup))
        controller.pause().stop().destroy()
    }

    @Test
    fun signedInARelaunchOpensOnHomeAndAnInviteLinkOpensItsPreview() {
        rule.signUp("Cy")
        rule.awaitText(text(R.string.home_empty_title))
        val token = OtherUser("Bo").call("POST", "invitations", """{"relationshipType":"FRIEND"}""").string("token")
        rule.activityRule.scenario.close()

        relaunch().use { rule.awaitText(text(R.string.home_empty_title)) }
        relaunch("nibi://invite/$token").use { rule.awaitText(text(R.string.preview_add_person, "Bo")) }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            TestApp.start()
        }
    }
}
