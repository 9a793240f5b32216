/*
 * Serializable holder for one list of conversations, decoded or encoded as a single payload.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ConversationListDto(
    val conversations: List<ConversationDto>
)
