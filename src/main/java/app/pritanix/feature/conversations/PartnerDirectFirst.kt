/*
 * Orders conversations so that a direct, accessible conversation whose members include the partner
 * comes before all others.
 */
package app.pritanix.feature.conversations

import app.pritanix.domain.conversation.Conversation
import app.pritanix.domain.conversation.ConversationType

/** Puts the accessible direct conversation with the partner first. */
internal class PartnerDirectFirst(private val partnerUserId: String?) : Comparator<Conversation> {
    /**
     * The arguments are swapped so true sorts before false; with no partner id every pair compares
     * equal.
     */
    override fun compare(
        a: Conversation,
        b: Conversation,
    ): Int = compareValues(hasPartner(b), hasPartner(a))

    private fun hasPartner(conversation: Conversation): Boolean =
        partnerUserId != null &&
            !conversation.inaccessible &&
            conversation.type == ConversationType.DIRECT &&
            conversation.members.any { it.userId == partnerUserId }
}
