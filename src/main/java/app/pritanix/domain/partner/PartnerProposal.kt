package app.pritanix.domain.partner

/** A partner proposal with the other party resolved to a display name. */
data class PartnerProposal(
    val requestId: String,
    val status: PartnerProposalStatus,
    val otherUserId: String,
    val otherDisplayName: String,
)
