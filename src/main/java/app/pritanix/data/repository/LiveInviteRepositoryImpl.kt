package app.pritanix.data.repository

import app.pritanix.data.remote.ControlPlaneApi
import app.pritanix.data.remote.dto.AcceptLiveInviteRequestDto
import app.pritanix.data.remote.dto.CreateLiveInviteRequestDto
import app.pritanix.data.remote.dto.LiveInviteAnswerDto
import app.pritanix.data.remote.dto.LiveInviteBootstrapDto
import app.pritanix.data.remote.dto.LiveInviteCandidatesDto
import app.pritanix.data.remote.dto.PostLiveInviteCandidatesRequestDto
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.live.IceConfiguration
import app.pritanix.domain.live.IceServer
import app.pritanix.domain.live.LiveInvite
import app.pritanix.domain.live.LiveInviteAnswer
import app.pritanix.domain.live.LiveInviteBootstrap
import app.pritanix.domain.live.LiveInviteCandidates
import app.pritanix.domain.live.LiveInviteRepository
import app.pritanix.domain.live.LiveInviteStatus
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * A single instance is shared, which works because nothing is cached between calls.
 */
@Singleton
class LiveInviteRepositoryImpl @Inject constructor(
    private val api: ControlPlaneApi,
    private val io: CoroutineDispatcher,
) : LiveInviteRepository {

    /**
     * This method repeats the call helper's try/catch inline instead of delegating to it, so both
     * behave the same on failure.
     */
    override suspend fun bootstrap(inviteId: String): AppResult<LiveInviteBootstrap> =
        withContext(io) {
            try {
                AppResult.Success(api.liveInviteBootstrap(inviteId).toDomain())
            } catch (e: CancellationException) {
                // Rethrowing matters because the catch-all below would otherwise turn cancellation
                // into a Failure value and keep the cancelled coroutine running.
                throw e
            } catch (e: Throwable) {
                AppResult.Failure(e.toDomainError())
            }
        }

    override suspend fun create(
        conversationId: String,
        noteId: String,
        offer: String,
        candidates: List<String>,
        toDeviceId: String?,
    ): AppResult<LiveInvite> = call {
        val r = api.createLiveInvite(
            conversationId,
            CreateLiveInviteRequestDto(
                noteId = noteId,
                offer = offer,
                candidates = candidates,
                toDeviceId = toDeviceId,
            ),
        )
        // The response's expiresAt is copied unchanged into expiresAtMillis, with no unit
        // conversion here.
        LiveInvite(
            inviteId = r.inviteId,
            roomId = r.roomId,
            negotiationId = r.negotiationId,
            expiresAtMillis = r.expiresAt,
            toUserId = r.toUserId,
            toDeviceId = r.toDeviceId,
            toIdentityPublicKey = r.toIdentityPublicKey,
        )
    }

    override suspend fun accept(
        inviteId: String,
        negotiationId: String,
        answer: String,
        candidates: List<String>,
    ): AppResult<LiveInviteStatus> = call {
        val r = api.acceptLiveInvite(
            inviteId,
            AcceptLiveInviteRequestDto(
                negotiationId = negotiationId,
                answer = answer,
                candidates = candidates,
            ),
        )
        // An unrecognised status makes error() throw IllegalStateException inside call, so the
        // caller gets AppResult.Failure rather than a crash.
        LiveInviteStatus.from(r.status)
            ?: error("unknown invite status: ${r.status}")
    }

    override suspend fun answer(inviteId: String): AppResult<LiveInviteAnswer> = call {
        api.liveInviteAnswer(inviteId).toDomain()
    }

    override suspend fun postCandidates(
        inviteId: String,
        negotiationId: String,
        candidates: List<String>,
    ): AppResult<Unit> = call {
        // Whatever the API returns is discarded, and the explicit Unit below fixes the block's
        // result type.
        api.postLiveInviteCandidates(
            inviteId,
            PostLiveInviteCandidatesRequestDto(
                negotiationId = negotiationId,
                candidates = candidates,
            ),
        )
        Unit
    }

    override suspend fun candidates(
        inviteId: String,
        after: Int,
    ): AppResult<LiveInviteCandidates> = call {
        // The after value goes to the API unchanged, and firstIndex and nextAfter come back
        // unchanged in the mapped result.
        api.liveInviteCandidates(inviteId, after).toDomain()
    }

    override suspend fun ice(inviteId: String): AppResult<IceConfiguration> = call {
        val r = api.liveInviteIce(inviteId)
        IceConfiguration(
            servers = r.iceServers.map {
                IceServer(urls = it.urls, username = it.username, credential = it.credential)
            },
            expiresAt = r.expiresAt,
        )
    }

    override suspend fun cancel(inviteId: String): AppResult<LiveInviteStatus> = call {
        val r = api.cancelLiveInvite(inviteId)
        // This follows the same rule as accept: a status that LiveInviteStatus.from cannot map
        // becomes a Failure through call.
        LiveInviteStatus.from(r.status)
            ?: error("unknown invite status: ${r.status}")
    }

    // Runs the block on the io dispatcher; failures other than cancellation become AppResult.Failure.
    private suspend fun <T> call(block: suspend () -> T): AppResult<T> = withContext(io) {
        try {
            // Both the network call and the DTO-to-domain mapping run inside block, so a mapping
            // exception is caught here as well.
            AppResult.Success(block())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            AppResult.Failure(e.toDomainError())
        }
    }
}

/**
 * requireNotNull throws IllegalArgumentException for an unknown status, and the enclosing call
 * turns that into AppResult.Failure.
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
 * The status is mapped last, but any unknown value still fails the whole conversion, so no partial
 * result escapes.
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
 * Unlike the other two mappers, this one parses no status, so it can only fail if a field cannot
 * be read.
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
        expiresAtMillis = expiresAt,
    )
}
