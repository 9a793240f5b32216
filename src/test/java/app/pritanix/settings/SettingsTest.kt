package app.pritanix.settings

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import app.pritanix.FreshInstall
import app.pritanix.MainActivity
import app.pritanix.MainViewModel
import app.pritanix.TestApp
import app.pritanix.awaitText
import app.pritanix.core.R
import app.pritanix.idleMain
import app.pritanix.relaunch
import app.pritanix.serverUser
import app.pritanix.signUp
import app.pritanix.text
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Settings: a new name reaches the server; signing out brings the app back to onboarding. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule(order = 0)
    val fresh = FreshInstall()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /** Signs a new user up and opens settings from home, as the app routes it. */
    private fun signedUpInSettings(name: String): String {
        val email = rule.signUp(name)
        rule.awaitText(text(R.string.home_empty_title))
        rule.onNodeWithContentDescription(text(R.string.home_settings)).performClick()
        rule.awaitText(text(R.string.settings_edit_name))
        return email
    }

    @Test
    fun aNewNameIsSeenOnTheServer() {
        val email = signedUpInSettings("Fay")
        rule.onNodeWithText(text(R.string.settings_edit_name)).performScrollTo().performClick()
        rule.onNodeWithText(text(R.string.settings_display_name)).performTextReplacement("Faye Ray")
        rule.onNode(hasText(text(R.string.common_save)) and hasClickAction()).performScrollTo().performClick()
        // The save's work resumes on the main looper, which waitUntil alone does not run here.
        rule.waitUntil(10_000) { idleMain(); serverUser(email).displayName == "Faye Ray" }
    }

    @Test
    fun signingOutReturnsToOnboarding() {
        signedUpInSettings("Gus")
        val signOut = hasText(text(R.string.settings_sign_out)) and hasClickAction()
        rule.onAllNodes(signOut).onFirst().performScrollTo().performClick()
        rule.awaitText(text(R.string.settings_sign_out_title))
        // Once its screen sees the sign-out, MainActivity restarts the process, which would end
        // this JVM: the frame clock is held from here on, so the composition never reacts, and
        // the sign-out is read in the activity's MainViewModel, which gives the trigger.
        rule.mainClock.autoAdvance = false
        rule.onNode(signOut and hasAnyAncestor(isDialog())).performClick()
        val main = ViewModelProvider(rule.activity)[MainViewModel::class.java]
        rule.waitUntil(10_000) { idleMain(); main.signedOut.value }
        assertEquals("onboarding", main.startDestination.value)
        rule.activityRule.scenario.close()

        // The restarted app opens on onboarding.
        rule.mainClock.autoAdvance = true
        relaunch().use { rule.awaitText(text(R.string.onboarding_title_signup)) }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            TestApp.start()
        }
    }
}
