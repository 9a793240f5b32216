/*
 * Declares the suspending remote calls for a live invite: creating it with an offer and
 * candidates, answering, exchanging candidates, accepting, cancelling, and fetching bootstrap and
 * ICE data, each wrapped in AppResult.
 */
package app.pritanix.domain.live

import app.pritanix.domain.error.AppResult

interface LiveInviteRepository {

    /**
     * toDeviceId defaults to null, so callers may leave the target device unset.
     */
    suspend fun create(
        conversationId: String,
        noteId: String,
        offer: String,
        candidates: List<String>,
        toDeviceId: String? = null,
    ): AppResult<LiveInvite>

    suspend fun answer(inviteId: String): AppResult<LiveInviteAnswer?>

    suspend fun postCandidates(
        inviteId: String,
        negotiationId: String,
        candidates: List<String>,
    ): AppResult<Unit>

    /**
     * Unlike the session signalling calls, which take a Long, this cursor is an Int.
     */
    suspend fun candidates(
        inviteId: String,
        after: Int,
    ): AppResult<LiveInviteCandidates>

    suspend fun accept(
        inviteId: String,
        negotiationId: String,
        answer: String,
        candidates: List<String>,
    ): AppResult<LiveInviteStatus?>

    suspend fun bootstrap(inviteId: String): AppResult<LiveInviteBootstrap>

    suspend fun cancel(inviteId: String): AppResult<LiveInviteStatus?>

    suspend fun ice(inviteId: String): AppResult<IceConfiguration>
}
