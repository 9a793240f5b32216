package app.pritanix.domain.partner

import app.pritanix.domain.error.AppResult

/** Partner-proposal operations: asking a friend to become the caller's partner. */
interface PartnerRepository {
    /** Proposes a partnership to the given user. */
    suspend fun propose(userId: String): AppResult<PartnerProposal>

    /** The caller's proposals in both directions. */
    suspend fun proposals(): AppResult<PartnerProposals>

    /** Accepts an incoming proposal. */
    suspend fun accept(requestId: String): AppResult<PartnershipResult>

    /** Declines an incoming proposal. */
    suspend fun decline(requestId: String): AppResult<Unit>

    /** Withdraws the caller's outgoing proposal. */
    suspend fun cancel(requestId: String): AppResult<Unit>
}
