package app.pritanix.feature.conversations

import app.pritanix.domain.group.GroupMember

/** A member action needing confirmation before the change is sent. */
internal sealed interface MemberConfirmation {
    /**
     * Leave names no member. Remove and Transfer each name the member acted on.
     */
    data object Leave : MemberConfirmation

    data class Remove(
        val member: GroupMember,
    ) : MemberConfirmation

    /** Handing ownership to a member. */
    data class Transfer(
        val member: GroupMember,
    ) : MemberConfirmation
}
