/*
 * Drives the app's onboarding form against a backend started once per class. One test signs a new
 * user up until the empty home appears. One walks the form through each refusal in turn: empty
 * name, malformed address, short password, and an address already taken. One creates and verifies
 * an account through the auth library, then checks that the form signs in only with its password.
 * The FreshInstall rule is ordered before the compose rule, so it runs before the activity starts.
 * Strings are looked up by resource, so the expected texts follow the app's own copy.
 */
package app.pritanix.feature.invitations

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import app.pritanix.FreshInstall
import app.pritanix.MainActivity
import app.pritanix.TestApp
import app.pritanix.awaitText
import app.pritanix.core.R
import app.pritanix.existingAccount
import app.pritanix.newEmail
import app.pritanix.signUp
import app.pritanix.text
import com.google.firebase.auth.FirebaseAuth
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @get:Rule(order = 0)
    val fresh = FreshInstall()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * onNodeWithText expects exactly one match when acted on, so this helper suits labels shown
     * once; the sign-in button, whose text also appears as the title, needs the combined matcher
     * further down.
     */
    private fun field(label: Int) = rule.onNodeWithText(text(label))

    /**
     * Checks the current tree once without waiting, so it is used only after waitForIdle or after
     * an awaitText has already settled the screen.
     */
    private fun shown(id: Int) = rule.onAllNodes(hasText(text(id))).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun newUserSignsUpVerifiesAndLandsOnHome() {
        rule.signUp("Ada")
        rule.waitUntil(15_000) {
            rule.onAllNodes(hasText(rule.activity.getString(R.string.home_empty_title))).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun signUpWithAnEmptyOrBadFieldIsRefusedWithItsMessage() {
        // The plural form is chosen by MIN_PASSWORD_LENGTH and the same value fills the format
        // argument, so the expected text matches the app's message for whatever minimum it sets.
        val passwordError = rule.activity.resources.getQuantityString(
            R.plurals.onboarding_error_password, OnboardingUiState.MIN_PASSWORD_LENGTH, OnboardingUiState.MIN_PASSWORD_LENGTH,
        )
        // Registers TAKEN up front so that the final submit, with every field valid, reaches the
        // account check rather than the form's own checks.
        existingAccount(TAKEN, PASSWORD)
        val submit = { field(R.string.onboarding_create_account).performClick() }

        // With every field still empty, the name error is the one awaited.
        submit()
        rule.awaitText(text(R.string.onboarding_error_name))

        field(R.string.onboarding_display_name).performTextInput("Ada")
        field(R.string.onboarding_email).performTextInput("ada@nowhere")
        field(R.string.onboarding_password).performTextInput(PASSWORD)
        submit()
        rule.waitForIdle()
        // check throws IllegalStateException, failing the test, unless the name error has cleared
        // and the email error is now shown.
        check(!shown(R.string.onboarding_error_name) && shown(R.string.onboarding_error_email))

        // performTextReplacement swaps the field's whole text, so the earlier input does not stay
        // in front of the new value.
        field(R.string.onboarding_email).performTextReplacement("ada@example.org")
        field(R.string.onboarding_password).performTextReplacement("too short")
        submit()
        rule.awaitText(passwordError)
        check(!shown(R.string.onboarding_error_email))

        field(R.string.onboarding_email).performTextReplacement(TAKEN)
        field(R.string.onboarding_password).performTextReplacement(PASSWORD)
        // Every field now passes the form's checks, so the only message left to expect is the
        // email-in-use refusal.
        submit()
        rule.awaitText(text(R.string.account_error_email_in_use))
    }

    @Test
    fun aUserWhoSignedUpEarlierSignsInOnlyWithTheRightPassword() {
        // The account is made, sent a verification and signed out outside the UI, so the app opens
        // on onboarding while an account for this address already exists.
        val email = newEmail("bo")
        FirebaseAuth.getInstance().run {
            createUserWithEmailAndPassword(email, PASSWORD)
            currentUser!!.sendEmailVerification()
            signOut()
        }
        FirebaseAuth.confirmEmailVerification(email)
        rule.awaitText(text(R.string.onboarding_display_name))
        // The form's title reads "Sign in" too: the switch, then the button, is the "Sign in" that
        // clicks. The switch sits below the fold, so the form is swiped up first, as a user would
        // (performScrollTo never ends here: it reads the form's bounds unscaled, and the form is
        // drawn scaled down to fit).
        val signIn = {
            rule.onNode(hasScrollAction()).performTouchInput { swipeUp() }
            rule.onNode(hasText(text(R.string.onboarding_sign_in)) and hasClickAction()).performClick()
        }
        // The first click flips the form to sign-in mode, which the new-user prompt confirms
        // before any input is typed.
        signIn()
        rule.awaitText(text(R.string.onboarding_new_to_nibi))
        field(R.string.onboarding_email).performTextInput(email)
        field(R.string.onboarding_password).performTextInput("not the password")
        // A wrong password must produce the wrong-login error, not the home screen.
        signIn()
        rule.awaitText(text(R.string.account_error_wrong_login))

        field(R.string.onboarding_password).performTextReplacement(PASSWORD)
        signIn()
        rule.awaitText(text(R.string.home_empty_title))
    }

    companion object {
        /**
         * Used both for the account made ahead of time and for valid form input, so the later
         * sign-in matches it.
         */
        private const val PASSWORD = "correct horse battery"

        /** An address that already has an account. */
        private val TAKEN = "taken.${System.nanoTime()}@example.org"

        @BeforeClass
        @JvmStatic
        fun backend() {
            // Runs once before any test in the class, so every test talks to the same backend.
            TestApp.start()
        }
    }
}
