/*
 * Serializable list of one conversation's group removals; a missing removals field decodes as
 * empty.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class GroupRemovalListDto(
    val conversationId: String,
    val removals: List<GroupRemovalDto> = emptyList(),
)
