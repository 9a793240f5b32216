package app.pritanix.feature.invitations

import app.pritanix.domain.group.GroupInvitationPreview

data class JoinPreviewUiState(
    val loading: Boolean = true,
    val preview: GroupInvitationPreview? = null,
    val avatarPath: String? = null,
    val problem: JoinProblem? = null,
    val joining: Boolean = false,
    /** The id of the joined conversation. */
    val joinedConversationId: String? = null,
) {
    /** A reason the join cannot proceed, or null. Offline and unknown problems don't block. */
    val blockedBy: JoinProblem?
        get() {
            // A set problem other than OFFLINE or UNKNOWN overrides anything the preview says.
            if (problem != null && problem != JoinProblem.OFFLINE && problem != JoinProblem.UNKNOWN) return problem
            return when {
                preview == null -> null
                // Checked first, so a member is never blocked even if removed or full; removed
                // outranks full.
                preview.alreadyMember -> null
                preview.removed -> JoinProblem.REMOVED
                preview.full -> JoinProblem.FULL
                else -> null
            }
        }
}
