package app.pritanix.domain.partner

/**
 * The caller's partner proposals: [incoming] were sent to them, [outgoing] by them.
 */
data class PartnerProposals(
    val incoming: List<PartnerProposal>,
    val outgoing: List<PartnerProposal>,
) {
    /** The incoming proposals still awaiting the caller's answer. */
    fun pendingIncoming(): List<PartnerProposal> = incoming.filter { it.status == PartnerProposalStatus.PENDING }

    /** The caller's still-pending proposal to [userId], if any. */
    fun pendingOutgoingFor(userId: String): PartnerProposal? =
        outgoing.firstOrNull { it.otherUserId == userId && it.status == PartnerProposalStatus.PENDING }
}
