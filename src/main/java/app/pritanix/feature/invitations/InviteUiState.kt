/*
 * Holds the whole invitations screen state as one immutable snapshot, which InviteViewModel
 * replaces through copy. Two derived members answer questions about a peer from the lists:
 * proposalPendingWith checks the outgoing proposals and hasPartner checks the relationships.
 */
package app.pritanix.feature.invitations

import app.pritanix.domain.error.DomainError
import app.pritanix.domain.friend.Friend
import app.pritanix.domain.friend.FriendRequest
import app.pritanix.domain.invitation.Invitation
import app.pritanix.domain.invitation.InvitationSummary
import app.pritanix.domain.invitation.Relationship
import app.pritanix.domain.invitation.RelationshipType
import app.pritanix.domain.partner.PartnerProposal

/**
 * The defaults describe the screen before any load: loading is true and both Known flags are
 * false, so an empty list can be told apart from one confirmed empty. removing and changing hold
 * the peer user id of the action in flight, and justPartneredWith pairs a user id with a display
 * name.
 */
data class InviteUiState(
    val creating: Boolean = false,
    val loading: Boolean = true,
    val created: Invitation? = null,
    val invitations: List<InvitationSummary> = emptyList(),
    val relationships: List<Relationship> = emptyList(),
    val relationshipsKnown: Boolean = false,
    val invitationsKnown: Boolean = false,
    val removing: String? = null,
    val changing: String? = null,
    val incomingRequests: List<FriendRequest> = emptyList(),
    val outgoingRequests: List<FriendRequest> = emptyList(),
    val incomingProposals: List<PartnerProposal> = emptyList(),
    val outgoingProposals: List<PartnerProposal> = emptyList(),
    val justFriendsWith: Friend? = null,
    val conversationByPeer: Map<String, String> = emptyMap(),
    val justPartneredWith: Pair<String, String>? = null,
    val avatars: Map<String, String> = emptyMap(),
    val error: DomainError? = null,
) {
    /** True when an outgoing partner proposal to the peer is pending. */
    fun proposalPendingWith(peerUserId: String): Boolean =
        outgoingProposals.any { it.otherUserId == peerUserId }

    /** True when any relationship is a partner relationship. */
    val hasPartner: Boolean get() = relationships.any { it.type == RelationshipType.PARTNER }
}
