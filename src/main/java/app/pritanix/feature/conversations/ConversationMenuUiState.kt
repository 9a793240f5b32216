package app.pritanix.feature.conversations

import app.pritanix.core.ui.UiText
import app.pritanix.domain.conversation.Conversation
import app.pritanix.domain.invitation.Relationship
import app.pritanix.domain.invitation.RelationshipType

/**
 * The derived getters below recompute on every read. memberCount drops the current user from the
 * members before adding one back, so the user counts once whether listed or not. Three members
 * including the user give 3, and an unresolved conversation gives 1.
 */
data class ConversationMenuUiState(
    /** The thread the menu acts on; `null` while the detail resolves. */
    val conversation: Conversation? = null,
    val currentUserId: String? = null,
    /** The 1:1 peer joined from the roster; `null` for groups. */
    val peerUserId: String? = null,
    val peerName: String? = null,
    val avatarPath: String? = null,
    /** The 1:1 bond with the peer, or `null` for groups and unresolved peers. */
    val relationship: Relationship? = null,
    /** Whether the user already has a partner. */
    val userHasPartner: Boolean = false,
    val pendingProposalId: String? = null,
    /** The Mute row's state. */
    val muted: Boolean = false,
    /** A confirmed action is in flight. */
    val busy: Boolean = false,
    val error: UiText? = null,
    /** One-shot: a confirmed removal committed. */
    val closed: Boolean = false,
    /** One-shot: the partner proposal went out. */
    val proposalSent: Boolean = false,
) {
    /**
     * An unresolved conversation reads as not a group; with no relationship either, rows then
     * holds Mute alone.
     */
    val isGroup: Boolean get() = conversation?.isGroup == true

    /** The user's own bond with the peer is a partnership. */
    val isPartner: Boolean get() = relationship?.type == RelationshipType.PARTNER

    /** The sheet title: the thread name when there is one, else the peer. */
    val title: String? get() = conversation?.title ?: peerName

    /** The thread's members, the user included. */
    val memberCount: Int get() = (conversation?.members?.count { it.userId != currentUserId } ?: 0) + 1

    /** The rows to render, top to bottom. */
    val rows: List<ConversationMenuRow>
        get() =
            conversationMenuRows(
                isGroup = isGroup,
                inaccessible = conversation?.inaccessible == true,
                relationship = relationship?.type,
                userHasPartner = userHasPartner,
                peerHasPartner = relationship?.peerHasPartner == true,
                proposalPending = pendingProposalId != null,
            )
}
