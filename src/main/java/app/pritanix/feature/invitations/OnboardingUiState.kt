package app.pritanix.feature.invitations

import app.pritanix.core.R
import app.pritanix.core.ui.UiText
import app.pritanix.domain.error.DomainError

/**
 * Account-screen form snapshot. Backend-sourced failures live in [error];
 * local input validation is derived as the user types/submits.
 */
data class OnboardingUiState(
    val displayName: String = "",
    val email: String = "",
    val password: String = "",
    /** Login mode (returning user) vs. account creation. */
    val login: Boolean = false,
    val registering: Boolean = false,
    val error: DomainError? = null,
    /** Account creation succeeded. */
    val registered: Boolean = false,
    /** Password visibility toggle. */
    val passwordVisible: Boolean = false,
    /** Latches after the first submit tap so messages appear then, not sooner. */
    val submitAttempted: Boolean = false,
    /**
     * Set when sign-in is refused because the account email is not verified yet:
     * the screen then offers to resend the verification email to this address.
     */
    val verifyingEmail: String? = null,
    /** A verification email was just resent (shows a confirmation). */
    val resent: Boolean = false,
    /** The account email is still not verified. */
    val notVerifiedYet: Boolean = false,
    /** A fresh sign-in is under way. */
    val reauthenticating: Boolean = false,
    /** The server web client id for Sign in with Google; null when not configured. */
    val googleWebClientId: String? = null,
    /**
     * The account error being shown was triggered by a Google sign-in (so it is worded
     * for Google, not for the password form).
     */
    val viaGoogle: Boolean = false,
    /**
     * A one-shot info message, for a normal event that is not an error.
     * Rendered like [error].
     */
    val notice: UiText? = null,
) {
    companion object {
        /**
         * Caps the trimmed name length. Only canSubmit enforces it, and no field message names it.
         */
        const val MAX_DISPLAY_NAME = 80
        /** Minimum account password length. */
        const val MIN_PASSWORD_LENGTH = 12
    }

    /** The failing field after submit; blank names are invalid only in sign-up mode. */
    val nameError: UiText?
        get() = when {
            // Login mode never asks for a name, so it never flags one. Before the first submit,
            // nothing is flagged.
            !submitAttempted || login -> null
            displayName.isBlank() -> UiText.Res(R.string.onboarding_error_name)
            else -> null
        }

    val emailError: UiText?
        get() {
            if (!submitAttempted) return null
            val e = email.trim()
            val ok = e.contains("@") && e.substringAfter("@").contains(".")
            return if (ok) null else UiText.Res(R.string.onboarding_error_email)
        }

    /**
     * Counts raw characters, so spaces count toward the 12. For example, an 11-character password
     * fails only after submit.
     */
    val passwordError: UiText?
        get() = if (submitAttempted && password.length < MIN_PASSWORD_LENGTH) {
            // MIN_PASSWORD_LENGTH is the plural quantity, so the message form matches 12.
            UiText.Plural(R.plurals.onboarding_error_password, MIN_PASSWORD_LENGTH)
        } else {
            null
        }

    /** The notice, or else the described account error. */
    val errorMessage: UiText?
        get() = notice ?: error?.let { describeAccountError(it, login, viaGoogle) }

    /** Gates the continue button. */
    val canSubmit: Boolean
        get() = (login || displayName.isNotBlank()) &&
            email.trim().substringAfter("@", "").contains(".") &&
            password.length >= MIN_PASSWORD_LENGTH &&
            displayName.trim().length <= MAX_DISPLAY_NAME &&
            !registering
}
