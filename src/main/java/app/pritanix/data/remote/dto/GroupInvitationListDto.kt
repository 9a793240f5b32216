/*
 * Serializable invitation summaries for one conversation; an absent invitations field decodes as
 * an empty list.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class GroupInvitationListDto(
    val conversationId: String,
    val invitations: List<GroupInvitationSummaryDto> = emptyList(),
)
