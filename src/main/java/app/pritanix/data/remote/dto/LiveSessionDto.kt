/*
 * Carries one live session's identifiers, timestamps and members through kotlinx serialization.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Decoding tolerates absent defaulted fields but throws when any required field is missing.
 */
@Serializable
data class LiveSessionDto(
    val sessionId: String,
    val conversationId: String,
    val noteId: String? = null,
    val roomId: String? = null,
    val initiatorDeviceId: String,
    val createdAt: Long,
    val expiresAt: Long,
    val serverTimeMillis: Long = 0L,
    val members: List<LiveMemberDto> = emptyList(),
)
