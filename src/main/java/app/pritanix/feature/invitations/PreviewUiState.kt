/*
 * Holds one immutable snapshot of the invitation preview screen: load and accept progress, the
 * resolved preview, the accepted result and the last error.
 */
package app.pritanix.feature.invitations

import app.pritanix.domain.error.DomainError
import app.pritanix.domain.invitation.AcceptedInvitation
import app.pritanix.domain.invitation.InvitationPreview

data class PreviewUiState(
    val loading: Boolean = false,
    val accepting: Boolean = false,
    val preview: InvitationPreview? = null,
    val accepted: AcceptedInvitation? = null,
    /** Whether a partner relationship is already known locally. */
    val hasPartner: Boolean = false,
    val error: DomainError? = null,
)
