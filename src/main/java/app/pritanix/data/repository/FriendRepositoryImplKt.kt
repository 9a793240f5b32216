package app.pritanix.data.repository

import app.pritanix.data.remote.dto.FriendDto
import app.pritanix.data.remote.dto.FriendRequestDto
import app.pritanix.data.remote.dto.FriendRequestResponseDto
import app.pritanix.data.remote.dto.FriendshipResultDto
import app.pritanix.domain.friend.Friend
import app.pritanix.domain.friend.FriendRequest
import app.pritanix.domain.friend.FriendRequestDirection
import app.pritanix.domain.friend.FriendRequestStatus
import app.pritanix.domain.friend.FriendshipResult

internal fun FriendRequestDto.toDomain(): FriendRequest = FriendRequest(
    id = requestId,
    direction = direction.toDirection(),
    status = status.toStatus(),
    otherUserId = otherUserId,
    otherDisplayName = otherDisplayName,
)

/**
 * This response is always mapped as OUTGOING, and a missing requestId becomes an empty id rather
 * than failing.
 */
internal fun FriendRequestResponseDto.toDomain(): FriendRequest = FriendRequest(
    id = requestId.orEmpty(),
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
 * An unrecognised or differently cased status reads as PENDING instead of throwing.
 */
private fun String.toStatus(): FriendRequestStatus =
    runCatching { FriendRequestStatus.valueOf(this) }.getOrDefault(FriendRequestStatus.PENDING)

/**
 * Only the exact string "INCOMING" maps to INCOMING; lowercase, unknown or empty values all map to
 * OUTGOING.
 */
private fun String.toDirection(): FriendRequestDirection =
    if (this == "INCOMING") FriendRequestDirection.INCOMING else FriendRequestDirection.OUTGOING
