/*
 * Holds the direct conversation's id and whether that ensure call created it.
 */
package app.pritanix.domain.conversation

data class EnsuredDirect(
    val conversationId: String,
    val created: Boolean,
)
