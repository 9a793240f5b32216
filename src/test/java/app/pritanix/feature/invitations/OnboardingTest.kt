package app.pritanix.feature.invitations

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.pritanix.MainActivity
import app.pritanix.TestApp
import app.pritanix.core.R
import app.pritanix.signUp
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun newUserSignsUpVerifiesAndLandsOnHome() {
        rule.signUp("Ada")
        rule.waitUntil(15_000) {
            rule.onAllNodes(hasText(rule.activity.getString(R.string.home_empty_title))).fetchSemanticsNodes().isNotEmpty()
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
