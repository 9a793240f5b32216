package app.pritanix.data.repository

import app.pritanix.data.remote.ControlPlaneApi
import app.pritanix.data.remote.dto.CreateFriendRequestDto
import app.pritanix.data.remote.dto.FriendDto
import app.pritanix.data.remote.dto.FriendRequestDto
import app.pritanix.data.remote.dto.FriendRequestResponseDto
import app.pritanix.data.remote.dto.FriendshipResultDto
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.friend.Friend
import app.pritanix.domain.friend.FriendRepository
import app.pritanix.domain.friend.FriendRequest
import app.pritanix.domain.friend.FriendRequestDirection
import app.pritanix.domain.friend.FriendRequestStatus
import app.pritanix.domain.friend.FriendshipResult
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

@Singleton
class FriendRepositoryImpl @Inject constructor(
    private val api: ControlPlaneApi,
    private val io: CoroutineDispatcher,
) : FriendRepository {

    override suspend fun request(userId: String): AppResult<FriendRequest> = call {
        api.requestFriend(CreateFriendRequestDto(userId)).toDomain()
    }

    override suspend fun requests(): AppResult<List<FriendRequest>> = call {
        val response = api.friendRequests()
        // Incoming requests come before outgoing ones in the result, and each item's direction
        // comes from its own direction field, not from the list it arrived in.
        response.incoming.map { it.toDomain() } + response.outgoing.map { it.toDomain() }
    }

    override suspend fun accept(requestId: String): AppResult<FriendshipResult> = call {
        api.acceptFriendRequest(requestId).toDomain()
    }

    override suspend fun decline(requestId: String): AppResult<Unit> = call {
        api.declineFriendRequest(requestId)
    }

    override suspend fun cancel(requestId: String): AppResult<Unit> = call {
        api.cancelFriendRequest(requestId)
    }

    override suspend fun friends(): AppResult<List<Friend>> = call {
        api.friends().friends.map { it.toDomain() }
    }

    // Runs on the injected dispatcher and converts any thrown failure into an AppResult.
    // Cancellation is re-thrown so structured concurrency is not broken.
    private suspend fun <T> call(block: suspend () -> T): AppResult<T> =
        withContext(io) {
            try {
                AppResult.Success(block())
            } catch (cause: Throwable) {
                if (cause is CancellationException) throw cause
                AppResult.Failure(cause.toDomainError())
            }
        }
}

internal fun FriendRequestDto.toDomain(): FriendRequest = FriendRequest(
    requestId = requestId,
    direction = direction.toDirection(),
    status = status.toStatus(),
    otherUserId = otherUserId,
    otherDisplayName = otherDisplayName,
)

/**
 * A missing requestId becomes an empty string, and direction is always OUTGOING whatever the
 * response contains.
 */
internal fun FriendRequestResponseDto.toDomain(): FriendRequest = FriendRequest(
    requestId = requestId.orEmpty(),
    direction = FriendRequestDirection.OUTGOING,
    status = status.toStatus(),
    otherUserId = otherUserId,
    otherDisplayName = otherDisplayName,
)

internal fun FriendshipResultDto.toDomain(): FriendshipResult = FriendshipResult(
    alreadyFriends = alreadyFriends,
    otherUserId = otherUserId,
    otherDisplayName = otherDisplayName,
)

internal fun FriendDto.toDomain(): Friend = Friend(
    userId = userId,
    displayName = displayName,
    relationshipType = relationshipType,
)

/**
 * valueOf is case-sensitive, so any string that is not exactly a constant name falls back to
 * PENDING instead of throwing.
 */
private fun String.toStatus(): FriendRequestStatus =
    runCatching { FriendRequestStatus.valueOf(this) }.getOrDefault(FriendRequestStatus.PENDING)

/**
 * Only the exact text INCOMING maps to INCOMING; anything else, including lowercase incoming, is
 * treated as OUTGOING.
 */
private fun String.toDirection(): FriendRequestDirection =
    if (this == "INCOMING") FriendRequestDirection.INCOMING else FriendRequestDirection.OUTGOING
