package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * 라이브 초대 수락 결과 DTO
 */
@Serializable
data class LiveInviteAcceptanceDto(
    /** 초대 ID. */
    val inviteId: String,
    /** 협상 ID. */
    val negotiationId: String,
    /** 상태. */
    val status: String,
    /** 수락 시각. */
    val acceptedAt: Long? = null
)
