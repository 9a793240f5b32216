/*
 * Wraps another conversation comparator and settles its ties by conversation id in ascending
 * order.
 */
package app.pritanix.feature.conversations

import app.pritanix.domain.conversation.Conversation

/** Breaks ties of [previous] by conversation id. */
internal class ConversationIdTieBreaker(
    private val previous: Comparator<Conversation>,
) : Comparator<Conversation> {
    override fun compare(
        a: Conversation,
        b: Conversation,
    ): Int {
        val primary = previous.compare(a, b)
        // Only a zero from previous reaches the id comparison; any other sign passes through
        // unchanged.
        return if (primary != 0) primary else compareValues(a.conversationId, b.conversationId)
    }
}
