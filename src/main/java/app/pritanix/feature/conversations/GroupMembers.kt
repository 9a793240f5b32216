package app.pritanix.feature.conversations

import app.pritanix.domain.conversation.GroupRole
import app.pritanix.domain.group.GroupMember
import app.pritanix.domain.invitation.Relationship

/**
 * The management actions available on a member row, in display order, derived purely
 * from the viewer's role, the member's role and the friendship state.
 */
fun memberOptions(
    isSelf: Boolean,
    myRole: GroupRole?,
    memberRole: GroupRole,
    connected: Boolean,
    requested: Boolean,
): List<MemberOption> {
    // The viewer gets no actions on their own row.
    if (isSelf) return emptyList()
    val options = mutableListOf<MemberOption>()
    val iOwn = myRole == GroupRole.OWNER
    if (iOwn) {
        // Owners toggle the member between admin and plain member.
        options += if (memberRole == GroupRole.ADMIN) MemberOption.MAKE_MEMBER else MemberOption.MAKE_ADMIN
        options += MemberOption.TRANSFER_OWNERSHIP
    }
    // Offer a friend request only when neither connected nor already requested.
    if (!connected && !requested) options += MemberOption.ADD_FRIEND
    // An owner is never removable; an admin may remove plain members only, not other admins.
    val canRemove =
        memberRole != GroupRole.OWNER &&
            (iOwn || (myRole == GroupRole.ADMIN && memberRole == GroupRole.MEMBER))
    if (canRemove) options += MemberOption.REMOVE
    return options
}

/**
 * The contacts who can be added to the group: every relationship except those
 * already in the group, sorted by display name.
 */
fun addableContacts(
    relationships: List<Relationship>,
    members: List<GroupMember>,
): List<Relationship> {
    val inGroup = members.map { it.userId }.toSet()
    // Lowercasing makes the name order case-insensitive.
    return relationships.filterNot { it.peerUserId in inGroup }.sortedBy { it.peerDisplayName.lowercase() }
}

/** A deterministic member order: the current user first, then owner, admins, and members, then by name. */
fun orderedMembers(
    members: List<GroupMember>,
    currentUserId: String?,
): List<GroupMember> =
    members.sortedWith(
        compareBy<GroupMember> { it.userId != currentUserId }
            .thenBy {
                // Any role other than owner or admin ranks last, alongside members.
                when (it.role) {
                    GroupRole.OWNER -> 0
                    GroupRole.ADMIN -> 1
                    else -> 2
                }
            }.thenBy { it.displayName.lowercase() },
    )
