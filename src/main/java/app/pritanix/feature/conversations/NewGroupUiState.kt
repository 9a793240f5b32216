package app.pritanix.feature.conversations

import app.pritanix.domain.error.DomainError
import app.pritanix.domain.group.GroupLink
import app.pritanix.domain.invitation.Relationship
import app.pritanix.domain.invitation.RelationshipType
import app.pritanix.domain.photo.CanvasPhoto

/** State of the new group flow. */
data class NewGroupUiState(
    val stage: NewGroupStage = NewGroupStage.NAME,
    val name: String = "",
    /** Contacts that members are picked from. */
    val contacts: List<Relationship> = emptyList(),
    /** Whether the contact list is known. */
    val contactsKnown: Boolean = false,
    val query: String = "",
    /** Selected peerUserIds. */
    val selected: Set<String> = emptySet(),
    /** The imported photo. */
    val picture: CanvasPhoto? = null,
    /** Path of the picture. */
    val picturePath: String? = null,
    val importingPicture: Boolean = false,
    val creating: Boolean = false,
    /** Id of the created group. */
    val conversationId: String? = null,
    /** Members not added during creation. */
    val failedToAdd: List<String> = emptyList(),
    /** Whether applying the picture failed. */
    val pictureFailed: Boolean = false,
    /** The group's invite link. */
    val link: GroupLink? = null,
    /** Whether the invite link is being created. */
    val creatingLink: Boolean = false,
    val error: DomainError? = null,
) {
    /**
     * The length is checked after trimming, so surrounding spaces don't count against the limit.
     * For example, 80 letters with a space on each side still passes. A name of only spaces is
     * always rejected.
     */
    val canContinue: Boolean
        get() = name.isNotBlank() && name.trim().length <= MAX_GROUP_NAME

    /** Contacts that match the search, partners first and then alphabetical. */
    val shownContacts: List<Relationship>
        get() = contacts
            .filter {
                // A blank query shows every contact. Otherwise the trimmed query must appear
                // anywhere in the display name, ignoring case.
                query.isBlank() ||
                    it.peerDisplayName.contains(query.trim(), ignoreCase = true)
            }
            .sortedWith(
                compareBy<Relationship> { it.type != RelationshipType.PARTNER }
                    .thenBy { it.peerDisplayName.lowercase() },
            )

    /** Group count: selected minus those not added, plus yourself. */
    val memberCount: Int
        get() = selected.size - failedToAdd.size + 1

    /**
     * This is an exact, case-sensitive match on the peer user id.
     */
    fun isSelected(peerUserId: String): Boolean =
        peerUserId in selected

    companion object {
        /** Maximum length of the group name. */
        const val MAX_GROUP_NAME = 80
    }
}
