package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * 招待プレビューのレスポンス。
 *
 * `isSelfInvite`: 自己招待か（inviter == 自分）。
 *
 * `existingRelationshipType`: 既に同じ相手に対して紐付けがある場合の
 * 種別。なければ null。
 */
@Serializable
data class InvitationPreviewDto(
    val invitationId: String,
    val relationshipType: String,
    val expiresAt: Long,
    val inviter: UserSummaryDto,
    val isSelfInvite: Boolean,
    val existingRelationshipType: String? = null,
)
