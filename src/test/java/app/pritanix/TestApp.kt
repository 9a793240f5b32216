package app.pritanix

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import app.pritanix.core.R
import com.google.firebase.auth.FirebaseAuth
import stubs.backend.BackendServer
import stubs.keystore.AndroidKeyStoreStandIn

/**
 * What a run of the app under Robolectric needs from its host here: the replacement server on
 * loopback (the app's base URL setting points at it) and the key store stand-in. Call [start] from
 * a `@BeforeClass`, before the app is created.
 */
object TestApp {
    /**
     * Starts the replacement server unless it runs (another test class may have stopped it) and
     * points the app's base-URL setting at it; returns its base URL.
     */
    fun start(): String {
        AndroidKeyStoreStandIn.install()
        return BackendServer.start().also { System.setProperty("nibi.apiBaseUrl", it) }
    }
}

/** A fresh address for a new test user. */
fun newEmail(name: String): String = "$name.${System.nanoTime()}@example.org"

/**
 * Signs a new user up through the app's own onboarding screen, confirms the email the way the
 * user's mail would (the sign-in stand-in's verification link) and waits for home.
 */
fun <A : ComponentActivity> AndroidComposeTestRule<*, A>.signUp(
    name: String,
    email: String = newEmail(name.lowercase()),
    password: String = "correct horse battery",
): String {
    val text = { id: Int -> activity.getString(id) }
    onNodeWithText(text(R.string.onboarding_display_name)).performTextInput(name)
    onNodeWithText(text(R.string.onboarding_email)).performTextInput(email)
    onNodeWithText(text(R.string.onboarding_password)).performTextInput(password)
    onNodeWithText(text(R.string.onboarding_create_account)).performClick()
    waitUntil(10_000) {
        onAllNodes(hasText(text(R.string.verify_done))).fetchSemanticsNodes().isNotEmpty() ||
            onAllNodes(hasText(text(R.string.home_menu_add_friend_partner), substring = true)).fetchSemanticsNodes().isNotEmpty()
    }
    if (onAllNodes(hasText(text(R.string.verify_done))).fetchSemanticsNodes().isNotEmpty()) {
        FirebaseAuth.confirmEmailVerification(email)
        onNodeWithText(text(R.string.verify_done)).performClick()
    }
    return email
}
