/*
 * Parses data-message maps into invite pushes: a new invite, a withdrawn invite, or an answer that
 * is now available. from dispatches on eventType and returns null when the type is missing or
 * unknown, or when a required field is absent or blank.
 */
package app.pritanix.data.push

import app.pritanix.domain.live.PendingLiveInvite

/**
 * An operational push about a Live Note invitation.
 */
sealed interface LiveInvitePush {

    data class Asked(val invite: PendingLiveInvite) : LiveInvitePush
    data class Withdrawn(val inviteId: String) : LiveInvitePush
    data class Answered(val inviteId: String) : LiveInvitePush

    companion object {
        const val LIVE_INVITE = "LIVE_INVITE"
        const val LIVE_INVITE_CANCEL = "LIVE_INVITE_CANCEL"
        const val LIVE_ANSWER_AVAILABLE = "LIVE_ANSWER_AVAILABLE"

        /** Parses a push payload; returns null for unknown or malformed ones. */
        fun from(data: Map<String, String>): LiveInvitePush? = when (data["eventType"] ?: return null) {
            LIVE_INVITE -> {
                // A blank inviteId or noteId is treated the same as a missing one.
                val id = data["inviteId"]?.takeIf { it.isNotBlank() } ?: return null
                val note = data["noteId"]?.takeIf { it.isNotBlank() } ?: return null
                // A missing or non-numeric expiresAt rejects the whole push. The remaining fields
                // are optional and fall back to empty strings.
                val expiry = data["expiresAt"]?.toLongOrNull() ?: return null
                Asked(
                    PendingLiveInvite(
                        inviteId = id,
                        conversationId = data["conversationId"].orEmpty(),
                        noteId = note,
                        roomId = data["roomId"].orEmpty(),
                        fromUserId = data["senderUserId"].orEmpty(),
                        fromDisplayName = data["senderDisplayName"].orEmpty(),
                        expiresAtMillis = expiry,
                    ),
                )
            }
            // Cancel and answer pushes need only a non-blank inviteId; a blank one yields null.
            LIVE_INVITE_CANCEL -> data["inviteId"]?.takeIf { it.isNotBlank() }?.let(::Withdrawn)
            LIVE_ANSWER_AVAILABLE -> data["inviteId"]?.takeIf { it.isNotBlank() }?.let(::Answered)
            else -> null
        }
    }
}
