/*
 * Wraps another conversation comparator and settles its ties by newest updatedAt first.
 */
package app.pritanix.feature.conversations

import app.pritanix.domain.conversation.Conversation

/** Breaks ties of [previous] by most recent update first. */
internal class UpdatedAtDescendingTieBreaker(
    private val previous: Comparator<Conversation>,
) : Comparator<Conversation> {
    override fun compare(
        a: Conversation,
        b: Conversation,
    ): Int {
        val primary = previous.compare(a, b)
        return if (primary != 0) {
            primary
        } else {
            // Comparing b to a reverses the order: updatedAt 200 against 100 yields a negative
            // result, putting the newer one first.
            compareValues(b.updatedAt, a.updatedAt)
        }
    }
}
