/*
 * Serializable conversation record; only conversationId is required when decoding, and the other
 * two fields take defaults.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class DirectConversationDto(
    val conversationId: String,
    val created: Boolean = false,
    val peerUserId: String = "",
)
