package app.pritanix.data.repository

import app.pritanix.data.local.entity.CachedGroupDetailEntity
import app.pritanix.data.local.entity.CachedGroupMemberEntity
import app.pritanix.data.remote.dto.GroupDto
import app.pritanix.data.remote.dto.GroupInvitationDto
import app.pritanix.data.remote.dto.GroupInvitationPreviewDto
import app.pritanix.data.remote.dto.GroupInvitationSummaryDto
import app.pritanix.data.remote.dto.GroupJoinResultDto
import app.pritanix.data.remote.dto.GroupMemberDto
import app.pritanix.data.remote.dto.GroupRemovalDto
import app.pritanix.domain.conversation.GroupRole
import app.pritanix.domain.group.GroupDetail
import app.pritanix.domain.group.GroupInvitationPreview
import app.pritanix.domain.group.GroupInvitationSummary
import app.pritanix.domain.group.GroupJoinResult
import app.pritanix.domain.group.GroupLink
import app.pritanix.domain.group.GroupMember
import app.pritanix.domain.group.GroupRemoval

/** Unknown roles degrade to [GroupRole.MEMBER] rather than failing the caller. */
fun parseGroupRole(role: String): GroupRole =
    runCatching { GroupRole.valueOf(role) }.getOrDefault(GroupRole.MEMBER)

/**
 * isMember is always written as true here. The cache timestamp comes from the caller's now rather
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
        isMember = true,
        cachedAtEpochMillis = now,
    )

/**
 * GroupMember does not carry its group, so the caller supplies conversationId to key the cached
 * row.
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
 * that no longer matches a constant reads as MEMBER. isMember is not carried into GroupDetail.
 */
internal fun CachedGroupDetailEntity.toDomain(): GroupDetail = GroupDetail(
    conversationId = conversationId,
    name = name,
    ownerUserId = ownerUserId,
    membershipVersion = membershipVersion,
    memberCount = memberCount,
    myRole = parseGroupRole(myRole),
)

internal fun CachedGroupMemberEntity.toDomain(): GroupMember = GroupMember(
    userId = userId,
    displayName = displayName,
    role = parseGroupRole(role),
    joinedAt = joinedAt,
)

/**
 * Role strings from the server that match no GroupRole constant become MEMBER.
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

internal fun GroupInvitationDto.toDomain(): GroupLink = GroupLink(
    invitationId = invitationId,
    shortCode = shortCode,
    url = url,
    expiresAt = expiresAt,
)

internal fun GroupInvitationSummaryDto.toDomain(): GroupInvitationSummary =
    GroupInvitationSummary(
        invitationId = invitationId,
        expiresAt = expiresAt,
        revokedAt = revokedAt,
        acceptanceCount = acceptanceCount,
        active = active,
        url = url,
    )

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

/**
 * Same role fallback as the detail mapping: an unknown myRole becomes MEMBER.
 */
internal fun GroupJoinResultDto.toDomain(): GroupJoinResult =
    GroupJoinResult(
        conversationId = conversationId,
        name = name,
        alreadyMember = alreadyMember,
        memberCount = memberCount,
        myRole = parseGroupRole(myRole),
    )

internal fun GroupRemovalDto.toDomain(): GroupRemoval =
    GroupRemoval(
        userId = userId,
        displayName = displayName,
        removedAt = removedAt,
        rejoinAllowed = rejoinAllowed,
    )
