package app.pritanix.feature.conversations

import app.pritanix.core.ui.UiText
import app.pritanix.domain.conversation.GroupRole
import app.pritanix.domain.group.GroupDetail
import app.pritanix.domain.group.GroupInvitationSummary
import app.pritanix.domain.group.GroupMember
import app.pritanix.domain.group.GroupRemoval
import app.pritanix.domain.invitation.Relationship

/**
 * Everything the group screen renders, owned by [GroupViewModel]. User-visible text
 * stays an [UiText] resolved by the UI.
 */
data class GroupUiState(
    val loading: Boolean = true,
    val detail: GroupDetail? = null,
    val members: List<GroupMember> = emptyList(),
    val removals: List<GroupRemoval> = emptyList(),
    val links: List<GroupInvitationSummary> = emptyList(),
    /** The current user's id (to mark "self"). */
    val currentUserId: String? = null,
    /** Ids of connected friends. */
    val contactIds: Set<String> = emptySet(),
    /** Ids of users this user has already sent a friend request to. */
    val pendingIds: Set<String> = emptySet(),
    /** An action is running. */
    val busy: Boolean = false,
    val error: UiText? = null,
    /** A newly minted join link to share, if any. */
    val linkUrl: String? = null,
    /** True once the viewer has left the group. */
    val left: Boolean = false,
    /** Contacts that may be offered for adding to the group. */
    val contacts: List<Relationship> = emptyList(),
    /** Ids already added successfully. */
    val added: Set<String> = emptySet(),
    /** Per-contact add failures, keyed by id. */
    val addErrors: Map<String, UiText> = emptyMap(),
    /** Member account id -> avatar. */
    val avatars: Map<String, String> = emptyMap(),
) {
    /** The contacts that can still be added. */
    val addable: List<Relationship> get() = addableContacts(contacts, members)

    /** Owners and admins can manage membership. */
    val canManage: Boolean get() = detail?.myRole == GroupRole.OWNER || detail?.myRole == GroupRole.ADMIN

    /** Whether the current user owns the group. */
    val isOwner: Boolean get() = detail?.myRole == GroupRole.OWNER
}
