/*
 * Serializable record of one conversation, holding its members, its latest note and summaries of
 * its live notes.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * When decoding, only the first four fields are required; missing fields take their defaults, so
 * membershipVersion becomes 1 and both lists become empty.
 */
@Serializable
data class ConversationDto(
    val conversationId: String,
    val type: String,
    val createdAt: Long,
    val updatedAt: Long,
    val members: List<ConversationMemberDto> = emptyList(),
    val name: String? = null,
    val ownerUserId: String? = null,
    val membershipVersion: Int = 1,
    val latestNote: LatestNoteDto? = null,
    val liveNotes: List<LiveNoteSummaryDto> = emptyList()
)
