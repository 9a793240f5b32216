/*
 * Implements the group repository by calling the control-plane API and mirroring group details and
 * member lists into a local cache. Every network operation runs through guarded, which switches to
 * the io dispatcher, turns thrown errors into AppResult.Failure and lets cancellation propagate.
 * The detail and members methods write what they fetch into the cache, and cachedDetail and
 * cachedMembers read it back, hiding rows that markInaccessible has flagged. The extension
 * functions at the bottom map DTOs and cache entities into domain types, sending every role string
 * through parseGroupRole.
 */
package app.pritanix.data.repository

import app.pritanix.data.local.dao.ConversationCacheDao
import app.pritanix.data.local.dao.GroupCacheDao
import app.pritanix.data.local.entity.CachedGroupDetailEntity
import app.pritanix.data.local.entity.CachedGroupMemberEntity
import app.pritanix.data.remote.ControlPlaneApi
import app.pritanix.data.remote.dto.AddGroupMemberRequestDto
import app.pritanix.data.remote.dto.CreateGroupRequestDto
import app.pritanix.data.remote.dto.GroupDto
import app.pritanix.data.remote.dto.GroupInvitationDto
import app.pritanix.data.remote.dto.GroupInvitationPreviewDto
import app.pritanix.data.remote.dto.GroupInvitationSummaryDto
import app.pritanix.data.remote.dto.GroupInvitationTokenRequestDto
import app.pritanix.data.remote.dto.GroupJoinResultDto
import app.pritanix.data.remote.dto.GroupMemberDto
import app.pritanix.data.remote.dto.GroupRemovalDto
import app.pritanix.data.remote.dto.TransferOwnershipRequestDto
import app.pritanix.data.remote.dto.UpdateGroupRequestDto
import app.pritanix.data.remote.dto.UpdateMemberRoleRequestDto
import app.pritanix.domain.conversation.GroupRole
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.group.GroupDetail
import app.pritanix.domain.group.GroupInvitationPreview
import app.pritanix.domain.group.GroupInvitationSummary
import app.pritanix.domain.group.GroupJoinResult
import app.pritanix.domain.group.GroupLink
import app.pritanix.domain.group.GroupMember
import app.pritanix.domain.group.GroupRemoval
import app.pritanix.domain.group.GroupRepository
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * A single shared instance that keeps no mutable state of its own; everything it stores goes
 * through the DAOs and LocalConversationRemoval.
 */
@Singleton
class GroupRepositoryImpl @Inject constructor(
    private val api: ControlPlaneApi,
    private val groupCache: GroupCacheDao,
    private val conversationCache: ConversationCacheDao,
    private val removal: LocalConversationRemoval,
    private val io: CoroutineDispatcher,
) : GroupRepository {

    /**
     * Returns the server's view of the new group without caching it, so the cache is first filled
     * by a later detail call.
     */
    override suspend fun create(name: String): AppResult<GroupDetail> = guarded { api.createGroup(CreateGroupRequestDto(name)).toDomain() }

    override suspend fun detail(conversationId: String): AppResult<GroupDetail> = guarded {
        val detail = api.group(conversationId).toDomain()
        // The cache write is wrapped so a database error never turns a successful fetch into a
        // Failure. The entity is stamped with the current wall-clock time and written with
        // accessible set to true.
        runCatching { groupCache.upsertDetail(detail.toCache(System.currentTimeMillis())) }
        detail
    }

    override suspend fun members(conversationId: String): AppResult<List<GroupMember>> = guarded {
        val members = api.groupMembers(conversationId).members.map { it.toDomain() }
        // replaceMembers receives the complete fetched list for this conversation. As in detail, a
        // cache error is ignored and the fetched list is still returned.
        runCatching { groupCache.replaceMembers(conversationId, members.map { it.toCache(conversationId) }) }
        members
    }

    /**
     * Reads only the local cache. A missing row and a row marked inaccessible both yield
     * Success(null), so callers cannot tell them apart; only a thrown database error becomes
     * Failure.
     */
    override suspend fun cachedDetail(conversationId: String): AppResult<GroupDetail?> = withContext(io) {
        runCatching {
            groupCache.detail(conversationId)?.takeIf { it.accessible }?.toDomain()
        }.fold(onSuccess = { AppResult.Success(it) }, onFailure = { AppResult.Failure(it.toDomainError()) })
    }

    override suspend fun cachedMembers(conversationId: String): AppResult<List<GroupMember>> = withContext(io) {
        runCatching {
            // Member rows are gated on the detail row: with no detail, or one marked inaccessible,
            // the result is an empty list even if member rows remain.
            val detail = groupCache.detail(conversationId)
            if (detail == null || !detail.accessible) emptyList() else groupCache.members(conversationId).map(CachedGroupMemberEntity::toDomain)
        }.fold(onSuccess = { AppResult.Success(it) }, onFailure = { AppResult.Failure(it.toDomainError()) })
    }

    /**
     * Best effort: any error from the DAO is dropped, and the call completes with Unit either way.
     */
    override suspend fun markInaccessible(conversationId: String) = withContext(io) {
        runCatching { groupCache.markInaccessible(conversationId) }
        Unit
    }

    override suspend fun rename(conversationId: String, name: String): AppResult<GroupDetail> = guarded { api.renameGroup(conversationId, UpdateGroupRequestDto(name = name)).toDomain() }
    /**
     * Sends an update request naming only avatarMediaId and returns the detail the server sends
     * back.
     */
    override suspend fun setAvatar(conversationId: String, mediaId: String): AppResult<GroupDetail> = guarded { api.renameGroup(conversationId, UpdateGroupRequestDto(avatarMediaId = mediaId)).toDomain() }

    /**
     * The API response is discarded; success means only that the call did not throw. removeMember
     * and allowRejoin below work the same way.
     */
    override suspend fun addMember(conversationId: String, userId: String): AppResult<Unit> = guarded { api.addGroupMember(conversationId, AddGroupMemberRequestDto(userId)); Unit }
    override suspend fun leave(conversationId: String): AppResult<Unit> = guarded {
        // The server call comes first. If it throws, guarded returns Failure and the local cache
        // and conversation are left untouched.
        api.leaveGroup(conversationId)
        // Local cleanup is best effort: an error at any step skips the remaining steps, is
        // swallowed, and leave still reports Success. Members are deleted before the detail row.
        runCatching {
            groupCache.deleteMembers(conversationId)
            groupCache.deleteDetail(conversationId)
            removal.forget(conversationId, null)
        }
        Unit
    }
    override suspend fun removeMember(conversationId: String, userId: String): AppResult<Unit> = guarded { api.removeGroupMember(conversationId, userId); Unit }
    override suspend fun allowRejoin(conversationId: String, userId: String): AppResult<Unit> = guarded { api.allowGroupRejoin(conversationId, userId); Unit }
    override suspend fun removals(conversationId: String): AppResult<List<GroupRemoval>> = guarded { api.groupRemovals(conversationId).removals.map { it.toDomain() } }
    /**
     * The role is sent as its enum constant name, the same form parseGroupRole reads back.
     */
    override suspend fun changeRole(conversationId: String, userId: String, role: GroupRole): AppResult<Unit> = guarded { api.updateGroupMemberRole(conversationId, userId, UpdateMemberRoleRequestDto(role.name)); Unit }
    /**
     * Returns the detail from the server's response; the cached detail is not updated here, so it
     * may show the old owner until detail is called again.
     */
    override suspend fun transferOwnership(conversationId: String, userId: String): AppResult<GroupDetail> = guarded { api.transferGroupOwnership(conversationId, TransferOwnershipRequestDto(userId)).toDomain() }

    override suspend fun createLink(conversationId: String): AppResult<GroupLink> = guarded { api.createGroupLink(conversationId).toDomain() }
    override suspend fun links(conversationId: String): AppResult<List<GroupInvitationSummary>> = guarded { api.groupLinks(conversationId).invitations.map { it.toDomain() } }
    override suspend fun revokeLink(conversationId: String, invitationId: String): AppResult<Unit> = guarded { api.revokeGroupLink(conversationId, invitationId); Unit }
    /**
     * Both invitation calls wrap the raw token in the same request DTO. Resolving returns a
     * preview, while accepting returns the join result.
     */
    override suspend fun resolveInvitation(token: String): AppResult<GroupInvitationPreview> = guarded { api.resolveGroupInvitation(GroupInvitationTokenRequestDto(token)).toDomain() }
    override suspend fun acceptInvitation(token: String): AppResult<GroupJoinResult> = guarded { api.acceptGroupInvitation(GroupInvitationTokenRequestDto(token)).toDomain() }

    private suspend fun <T> guarded(block: suspend () -> T): AppResult<T> = withContext(io) {
        try { AppResult.Success(block()) } catch (cause: Throwable) {
            if (cause is CancellationException) throw cause
            AppResult.Failure(cause.toDomainError())
        }
    }
}

/** Unknown roles degrade to [GroupRole.MEMBER] rather than failing the caller. */
fun parseGroupRole(role: String): GroupRole =
    runCatching { GroupRole.valueOf(role) }.getOrDefault(GroupRole.MEMBER)

/**
 * accessible is always written as true here. The cache timestamp comes from the caller's now rather
 * than the clock, so callers decide what staleness is measured against.
 */
internal fun GroupDetail.toCache(now: Long): CachedGroupDetailEntity =
    CachedGroupDetailEntity(
        conversationId = conversationId,
        name = name,
        ownerUserId = ownerUserId,
        membershipVersion = membershipVersion,
        memberCount = memberCount,
        myRole = myRole.name,
        accessible = true,
        refreshedAt = now,
    )

/**
 * The conversation id is not taken from GroupMember, so the caller passes the id the row belongs
 * to. The role is stored as its enum name.
 */
internal fun GroupMember.toCache(conversationId: String): CachedGroupMemberEntity =
    CachedGroupMemberEntity(
        conversationId = conversationId,
        userId = userId,
        displayName = displayName,
        role = role.name,
        joinedAt = joinedAt,
    )

/**
 * The role is stored as the enum name and parsed back through parseGroupRole, so a stored name
 * that no longer matches a constant reads as MEMBER. accessible is not carried into GroupDetail.
 */
internal fun CachedGroupDetailEntity.toDomain(): GroupDetail = GroupDetail(
    conversationId = conversationId,
    name = name,
    ownerUserId = ownerUserId,
    membershipVersion = membershipVersion,
    memberCount = memberCount,
    myRole = parseGroupRole(myRole),
)

/**
 * The inverse of GroupMember.toCache, except that a stored role matching no constant reads back as
 * MEMBER.
 */
internal fun CachedGroupMemberEntity.toDomain(): GroupMember = GroupMember(
    userId = userId,
    displayName = displayName,
    role = parseGroupRole(role),
    joinedAt = joinedAt,
)

/**
 * valueOf is case-sensitive, so any myRole that is not exactly a GroupRole constant name,
 * including a differently cased one, becomes MEMBER.
 */
internal fun GroupDto.toDomain(): GroupDetail = GroupDetail(
    conversationId = conversationId,
    name = name,
    ownerUserId = ownerUserId,
    membershipVersion = membershipVersion,
    memberCount = memberCount,
    myRole = parseGroupRole(myRole),
)

internal fun GroupMemberDto.toDomain(): GroupMember = GroupMember(
    userId = userId,
    displayName = displayName,
    role = parseGroupRole(role),
    joinedAt = joinedAt,
)

/**
 * A straight field copy; expiresAt keeps whatever type and units the DTO uses.
 */
internal fun GroupInvitationDto.toDomain(): GroupLink = GroupLink(
    invitationId = invitationId,
    shortCode = shortCode,
    url = url,
    expiresAt = expiresAt,
)

/**
 * active is taken from the server as is. It is not derived here from expiresAt or revokedAt.
 */
internal fun GroupInvitationSummaryDto.toDomain(): GroupInvitationSummary =
    GroupInvitationSummary(
        invitationId = invitationId,
        expiresAt = expiresAt,
        revokedAt = revokedAt,
        acceptanceCount = acceptanceCount,
        active = active,
        url = url,
    )

/**
 * The alreadyMember, removed and full flags are copied unchanged, so callers can act on them
 * before calling acceptInvitation.
 */
internal fun GroupInvitationPreviewDto.toDomain(): GroupInvitationPreview =
    GroupInvitationPreview(
        invitationId = invitationId,
        conversationId = conversationId,
        name = name,
        ownerUserId = ownerUserId,
        memberCount = memberCount,
        expiresAt = expiresAt,
        alreadyMember = alreadyMember,
        removed = removed,
        full = full,
        avatarMediaId = avatarMediaId,
    )

internal fun GroupJoinResultDto.toDomain(): GroupJoinResult =
    GroupJoinResult(
        conversationId = conversationId,
        name = name,
        alreadyMember = alreadyMember,
        memberCount = memberCount,
        myRole = parseGroupRole(myRole),
    )

/**
 * rejoinAllowed is copied directly. Removals are not cached, so after allowRejoin the change is
 * seen only by calling removals again.
 */
internal fun GroupRemovalDto.toDomain(): GroupRemoval =
    GroupRemoval(
        userId = userId,
        displayName = displayName,
        removedAt = removedAt,
        rejoinAllowed = rejoinAllowed,
    )
