package app.pritanix.feature.conversations

/** One row of the relationship bottom sheet. */
enum class ConversationMenuRow {
    /** The mute row, present on every conversation. */
    MUTE,

    /** The action proposing a partnership to the peer. */
    PROPOSE_PARTNER,

    /** The "proposal sent" row, shown while the user's own partner proposal is still pending. */
    PROPOSAL_SENT,

    /**
     * Group-only rows; conversationMenuRows never offers these for a 1:1 thread.
     */
    VIEW_MEMBERS,
    /**
     * Offered by bond type, so a 1:1 sheet shows one removal row, never both.
     */
    REMOVE_FRIEND,
    REMOVE_PARTNER,

    LEAVE_GROUP,
}
