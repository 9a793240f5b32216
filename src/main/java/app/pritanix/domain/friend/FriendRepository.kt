package app.pritanix.domain.friend

import app.pritanix.domain.error.AppResult

/** Friend-request operations. */
interface FriendRepository {
    /** Sends a friend request to the given user. */
    suspend fun request(userId: String): AppResult<FriendRequest>

    /** Accepts an incoming request. */
    suspend fun accept(requestId: String): AppResult<FriendshipResult>

    /** Declines an incoming request. */
    suspend fun decline(requestId: String): AppResult<Unit>

    /** Cancels the caller's outgoing request. */
    suspend fun cancel(requestId: String): AppResult<Unit>

    /** The caller's friends. */
    suspend fun friends(): AppResult<List<Friend>>

    /** Requests in either direction. */
    suspend fun requests(): AppResult<List<FriendRequest>>
}
