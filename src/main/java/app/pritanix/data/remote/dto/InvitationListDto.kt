package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * 招待一覧レスポンス。
 */
@Serializable
data class InvitationListDto(
    val invitations: List<InvitationSummaryDto>,
)
