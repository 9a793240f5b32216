package app.pritanix.feature.invitations

import android.content.Context
import android.content.Intent
import app.pritanix.core.R
import app.pritanix.core.ui.UiText
import app.pritanix.domain.error.DomainError

/**
 * Words an invitation failure for the user: an expired or unknown link, being offline, a link that
 * is no Nibi invitation, an account that is not set up yet, or local storage.
 */
fun describeInvitation(error: DomainError): UiText = UiText.Res(
    when (error) {
        DomainError.Offline -> R.string.invitation_error_offline
        DomainError.Malformed -> R.string.invitation_error_malformed
        DomainError.Storage -> R.string.invitation_error_storage
        DomainError.Unknown -> R.string.invitation_error_unknown
        is DomainError.Service -> when {
            error.code == "INVITATION_EXPIRED" -> R.string.invitation_error_expired
            error.code == "INVALID_INVITATION" || error.code == "INVITATION_REVOKED" ||
                error.status == 404 || error.status == 410 -> R.string.invitation_error_invalid
            error.code == "EMAIL_NOT_VERIFIED" || error.status == 401 || error.status == 403 ->
                R.string.invitation_error_setup
            else -> R.string.invitation_error_generic
        }
    },
)

/** Offers [text] to other apps through the system share sheet, titled as an invite link. */
fun Context.share(text: String) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    startActivity(
        Intent.createChooser(send, getString(R.string.invite_share_title)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}
