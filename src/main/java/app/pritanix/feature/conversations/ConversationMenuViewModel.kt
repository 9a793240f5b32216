package app.pritanix.feature.conversations

import app.pritanix.core.R
import app.pritanix.core.ui.UiText
import app.pritanix.domain.error.DomainError
import app.pritanix.domain.invitation.RelationshipType

/**
 * The relationship rows a relationship bottom sheet offers, top to bottom. The Mute
 * row leads every variant; the action rows follow.
 *
 * - group: view members, then leave;
 * - inaccessible conversation: mute only;
 * - 1:1 partner: remove only;
 * - 1:1 friend: while a partner proposal is pending its own slot replaces the
 *   propose action; otherwise propose partner (only when neither side of the bond
 *   already has a partner), then remove.
 */
fun conversationMenuRows(
    isGroup: Boolean,
    inaccessible: Boolean,
    relationship: RelationshipType?,
    userHasPartner: Boolean,
    peerHasPartner: Boolean,
    proposalPending: Boolean,
): List<ConversationMenuRow> =
    buildList {
        add(ConversationMenuRow.MUTE)
        // Checked before the group branch, so an inaccessible group also gets Mute alone.
        if (!inaccessible) {
            when {
                isGroup -> {
                    add(ConversationMenuRow.VIEW_MEMBERS)
                    add(ConversationMenuRow.LEAVE_GROUP)
                }
                // A 1:1 thread with no resolved bond, or any other type, falls through with Mute
                // only.
                relationship == RelationshipType.PARTNER -> add(ConversationMenuRow.REMOVE_PARTNER)
                relationship == RelationshipType.FRIEND -> {
                    when {
                        // A pending proposal shows its sent row even if either side has since
                        // gained a partner.
                        proposalPending -> add(ConversationMenuRow.PROPOSAL_SENT)
                        !userHasPartner && !peerHasPartner -> add(ConversationMenuRow.PROPOSE_PARTNER)
                    }
                    add(ConversationMenuRow.REMOVE_FRIEND)
                }
            }
        }
    }

/**
 * Maps a failed relationship command to what the sheet shows: an offline failure and a
 * 409 conflict get their own messages, anything else the generic one.
 */
internal fun menuErrorText(
    error: DomainError,
    leaving: Boolean,
): UiText =
    UiText.Res(
        when {
            error is DomainError.Offline -> R.string.conversation_menu_error_offline
            // Only a Service error carrying status 409 counts as changed; other statuses get the
            // generic text.
            error is DomainError.Service && error.status == 409 -> R.string.conversation_menu_error_changed
            else -> R.string.conversation_menu_error_generic
        },
    )
