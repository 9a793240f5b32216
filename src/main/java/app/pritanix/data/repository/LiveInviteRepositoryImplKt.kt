package app.pritanix.data.repository

import app.pritanix.data.remote.dto.LiveInviteAnswerDto
import app.pritanix.data.remote.dto.LiveInviteBootstrapDto
import app.pritanix.data.remote.dto.LiveInviteCandidatesDto
import app.pritanix.domain.live.LiveInviteAnswer
import app.pritanix.domain.live.LiveInviteBootstrap
import app.pritanix.domain.live.LiveInviteCandidates
import app.pritanix.domain.live.LiveInviteStatus

/**
 * A status that LiveInviteStatus.from cannot map makes requireNotNull throw
 * IllegalArgumentException, so an unknown status fails the mapping instead of getting a default.
 */
private fun LiveInviteAnswerDto.toDomain(): LiveInviteAnswer {
    return LiveInviteAnswer(
        inviteId = inviteId,
        negotiationId = negotiationId,
        status = requireNotNull(LiveInviteStatus.from(status)) { "unknown invite status: $status" },
        answer = answer,
        candidates = candidates,
        nextAfter = nextAfter,
        fromUserId = fromUserId,
        fromDeviceId = fromDeviceId,
        fromIdentityPublicKey = fromIdentityPublicKey,
    )
}

/**
 * Status is checked the same way as for answers: an unmapped value throws instead of passing
 * through.
 */
private fun LiveInviteCandidatesDto.toDomain(): LiveInviteCandidates {
    return LiveInviteCandidates(
        inviteId = inviteId,
        negotiationId = negotiationId,
        fromDeviceId = fromDeviceId,
        firstIndex = firstIndex,
        candidates = candidates,
        nextAfter = nextAfter,
        status = requireNotNull(LiveInviteStatus.from(status)) { "unknown invite status: $status" },
    )
}

/**
 * Every field is copied unchanged; this DTO carries no status to validate.
 */
private fun LiveInviteBootstrapDto.toDomain(): LiveInviteBootstrap {
    return LiveInviteBootstrap(
        inviteId = inviteId,
        roomId = roomId,
        conversationId = conversationId,
        noteId = noteId,
        negotiationId = negotiationId,
        fromUserId = fromUserId,
        fromDeviceId = fromDeviceId,
        fromIdentityPublicKey = fromIdentityPublicKey,
        sessionId = sessionId,
        offer = offer,
        candidates = candidates,
        expiresAt = expiresAt,
    )
}
