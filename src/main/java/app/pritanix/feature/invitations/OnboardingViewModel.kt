package app.pritanix.feature.invitations

import app.pritanix.core.R
import app.pritanix.core.ui.UiText
import app.pritanix.domain.error.DomainError

/**
 * True only for a Service error with this exact code. Offline or other errors never count as
 * unverified.
 */
internal fun DomainError.isNotVerified(): Boolean =
    this is DomainError.Service && code == "EMAIL_NOT_VERIFIED"

internal fun describeAccountError(
    error: DomainError,
    login: Boolean,
    viaGoogle: Boolean = false,
): UiText {
    // The Google cases run first, so they win over the password-form wording for the same status
    // or code.
    val id = when {
        // A Google failure words for the call that actually ran, not the password form.
        viaGoogle && error is DomainError.Service &&
            (error.code == "EMAIL_IN_USE" || error.status == 409) ->
            R.string.account_error_google_password
        // A 401 here reads as a Google failure whatever the mode. Without Google, a 401 in sign-up
        // mode falls to the generic text.
        viaGoogle && error is DomainError.Service && error.status == 401 ->
            R.string.account_error_google_failed
        else -> formErrorText(error, login)
    }
    return UiText.Res(id)
}

private fun formErrorText(error: DomainError, login: Boolean): Int = when (error) {
    is DomainError.Offline -> R.string.account_error_offline

    is DomainError.Service -> when {
        // Login names the wrong password or unknown account without saying which.
        error.code == "INVALID_LOGIN" || (login && error.status == 401) -> R.string.account_error_wrong_login
        // An occupied address, by code or 409 status.
        error.code == "EMAIL_IN_USE" || error.status == 409 -> R.string.account_error_email_in_use
        // Order matters: each code or status is tested before later statuses. For example,
        // EMAIL_IN_USE with status 400 reads as email in use.
        error.status == 429 -> R.string.account_error_too_many
        error.code == "VALIDATION_ERROR" || error.status == 400 -> R.string.account_error_check_details
        error.status >= 500 -> R.string.account_error_server
        else -> R.string.account_error_generic
    }

    is DomainError.Storage -> R.string.account_error_storage
    is DomainError.Malformed,
    is DomainError.Unknown,
    -> R.string.account_error_generic
}
