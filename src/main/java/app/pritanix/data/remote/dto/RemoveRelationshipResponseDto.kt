/*
 * Serializable result of removing a relationship; a conversationId missing from the payload
 * decodes as null.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class RemoveRelationshipResponseDto(
    val removed: Boolean,
    val peerUserId: String,
    val conversationId: String? = null,
)
