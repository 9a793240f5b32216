package app.pritanix.data.repository

import app.pritanix.data.remote.ControlPlaneApi
import app.pritanix.data.remote.dto.CreatePartnerRequestDto
import app.pritanix.data.remote.dto.PartnerRequestDto
import app.pritanix.data.remote.dto.PartnerRequestResponseDto
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.partner.PartnerProposal
import app.pritanix.domain.partner.PartnerProposalStatus
import app.pritanix.domain.partner.PartnerProposals
import app.pritanix.domain.partner.PartnerRepository
import app.pritanix.domain.partner.PartnershipResult

import java.util.concurrent.CancellationException

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/** [PartnerRepository] over the `partner-requests` endpoints. */
@Singleton
class PartnerRepositoryImpl @Inject constructor(
    private val api: ControlPlaneApi,
    private val io: CoroutineDispatcher,
) : PartnerRepository {

    override suspend fun propose(userId: String): AppResult<PartnerProposal> = call {
        // The proposal is built from the server's reply to the create request, not from the userId
        // passed in.
        api.proposePartner(CreatePartnerRequestDto(userId)).toProposal()
    }

    override suspend fun proposals(): AppResult<PartnerProposals> = call {
        val response = api.partnerRequests()
        PartnerProposals(response.incoming.map { it.toDomain() }, response.outgoing.map { it.toDomain() })
    }

    override suspend fun accept(requestId: String): AppResult<PartnershipResult> = call {
        val response = api.acceptPartnerRequest(requestId)
        // The three response fields are copied unchanged, so an accept on an existing partnership
        // still succeeds with alreadyPartners set.
        PartnershipResult(response.alreadyPartners, response.otherUserId, response.otherDisplayName)
    }

    override suspend fun decline(requestId: String): AppResult<Unit> = call {
        // Success carries Unit; only a thrown exception reports a failure.
        api.declinePartnerRequest(requestId)
    }

    override suspend fun cancel(requestId: String): AppResult<Unit> = call {
        api.cancelPartnerRequest(requestId)
    }

    // Runs on the injected dispatcher; any failure but cancellation becomes an AppResult.Failure.
    private suspend fun <T> call(block: suspend () -> T): AppResult<T> =
        withContext(io) {
            try {
                AppResult.Success(block())
            } catch (cause: Throwable) {
                // Rethrown so that cancelling the caller's coroutine propagates instead of
                // becoming a Failure, which catching Throwable would otherwise cause.
                if (cause is CancellationException) throw cause
                AppResult.Failure(cause.toDomainError())
            }
        }
}

/**
 * Only status is converted; the id and the other user's fields are copied as they arrive.
 */
private fun PartnerRequestDto.toDomain(): PartnerProposal =
    PartnerProposal(requestId, status.toProposalStatus(), otherUserId, otherDisplayName)

/** A response without a requestId maps to an empty id. */
private fun PartnerRequestResponseDto.toProposal(): PartnerProposal =
    PartnerProposal(requestId.orEmpty(), status.toProposalStatus(), otherUserId, otherDisplayName)

/** An unrecognised status reads as PENDING. */
private fun String.toProposalStatus(): PartnerProposalStatus =
    runCatching { PartnerProposalStatus.valueOf(this) }.getOrDefault(PartnerProposalStatus.PENDING)
