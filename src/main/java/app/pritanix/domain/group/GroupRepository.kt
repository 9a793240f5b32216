/*
 * Declares the suspend operations for managing a group conversation, each returning an AppResult
 * so success and failure come back as values. Most calls are keyed by conversation id, while the
 * invitation calls take a token. A few members have default bodies, so implementations may leave
 * them out.
 */
package app.pritanix.domain.group

import app.pritanix.domain.conversation.GroupRole
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.error.DomainError

/** Group management: details, members, roles, invitation links and removals. */
interface GroupRepository {
    suspend fun create(name: String): AppResult<GroupDetail>
    suspend fun detail(conversationId: String): AppResult<GroupDetail>
    /**
     * Unless overridden, this succeeds with null, so a repository without a cache reports no
     * cached detail instead of failing.
     */
    suspend fun cachedDetail(conversationId: String): AppResult<GroupDetail?> =
        AppResult.Success(null)
    /**
     * Likewise defaults to success with an empty list.
     */
    suspend fun cachedMembers(conversationId: String): AppResult<List<GroupMember>> =
        AppResult.Success(emptyList())

    suspend fun rename(conversationId: String, name: String): AppResult<GroupDetail>

    /** Sets the group's avatar from the given media. */
    suspend fun setAvatar(conversationId: String, mediaId: String): AppResult<GroupDetail> =
        AppResult.Failure(DomainError.Unknown)

    suspend fun members(conversationId: String): AppResult<List<GroupMember>>
    /**
     * Unless overridden, adding a member always fails with DomainError.Offline.
     */
    suspend fun addMember(conversationId: String, userId: String): AppResult<Unit> =
        AppResult.Failure(DomainError.Offline)

    suspend fun changeRole(
        conversationId: String,
        userId: String,
        role: GroupRole,
    ): AppResult<Unit>

    suspend fun transferOwnership(
        conversationId: String,
        userId: String,
    ): AppResult<GroupDetail>

    suspend fun removeMember(conversationId: String, userId: String): AppResult<Unit>
    suspend fun leave(conversationId: String): AppResult<Unit>

    suspend fun createLink(conversationId: String): AppResult<GroupLink>
    suspend fun links(conversationId: String): AppResult<List<GroupInvitationSummary>>
    suspend fun revokeLink(conversationId: String, invitationId: String): AppResult<Unit>

    /**
     * Keyed by the invitation token, not by a conversation id.
     */
    suspend fun resolveInvitation(token: String): AppResult<GroupInvitationPreview>
    suspend fun acceptInvitation(token: String): AppResult<GroupJoinResult>

    suspend fun removals(conversationId: String): AppResult<List<GroupRemoval>>
    suspend fun allowRejoin(conversationId: String, userId: String): AppResult<Unit>

    /**
     * Does nothing unless an implementation overrides it.
     */
    suspend fun markInaccessible(conversationId: String) {}
}
