package app.pritanix.feature.conversations

/** A member management action. */
enum class MemberOption {
    /**
     * Role changes between admin and plain member.
     */
    MAKE_ADMIN,
    MAKE_MEMBER,
    TRANSFER_OWNERSHIP,
    ADD_FRIEND,
    REMOVE,
}
