/*
 * Serves invitation and relationship operations from the remote control-plane API and mirrors
 * successful results into local cache DAOs. Each remote operation runs through call, which
 * switches to the io dispatcher and turns any thrown error into AppResult.Failure, while the cache
 * writes that follow go through doBestEffort, so a database error never changes the result.
 * Sync-state rows keyed "invitations" and "relationships" record that a fetch has happened, which
 * lets the cached readers tell "never synced" (null) from "synced but empty". removeRelationship
 * instead deletes cache rows before the server call and puts them back when that call fails with
 * anything other than a 404.
 */
package app.pritanix.data.repository

import app.pritanix.data.local.dao.ConversationCacheDao
import app.pritanix.data.local.dao.InvitationCacheDao
import app.pritanix.data.local.dao.NoteCacheDao
import app.pritanix.data.local.dao.RelationshipCacheDao
import app.pritanix.data.local.dao.SyncStateDao
import app.pritanix.data.local.entity.CachedInvitationEntity
import app.pritanix.data.local.entity.CachedRelationshipEntity
import app.pritanix.data.local.entity.SyncStateEntity
import app.pritanix.data.remote.ControlPlaneApi
import app.pritanix.data.remote.dto.AcceptInvitationResponseDto
import app.pritanix.data.remote.dto.ChangeRelationshipTypeRequestDto
import app.pritanix.data.remote.dto.CreateInvitationRequestDto
import app.pritanix.data.remote.dto.InvitationPreviewDto
import app.pritanix.data.remote.dto.InvitationSummaryDto
import app.pritanix.data.remote.dto.InvitationTokenRequestDto
import app.pritanix.data.remote.dto.RelationshipDto
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.error.DomainError
import app.pritanix.domain.invitation.AcceptedInvitation
import app.pritanix.domain.invitation.Invitation
import app.pritanix.domain.invitation.InvitationPreview
import app.pritanix.domain.invitation.InvitationRepository
import app.pritanix.domain.invitation.InvitationSummary
import app.pritanix.domain.invitation.Relationship
import app.pritanix.domain.invitation.RelationshipType
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext




/**
 * [InvitationRepository] backed by [ControlPlaneApi], mirroring results into the local caches on a
 * best-effort basis.
 */
@Singleton
class InvitationRepositoryImpl @Inject constructor(
    private val api: ControlPlaneApi,
    private val conversations: ConversationCacheDao,
    private val notes: NoteCacheDao,
    private val relationshipCache: RelationshipCacheDao,
    private val invitationCache: InvitationCacheDao,
    private val syncState: SyncStateDao,
    private val removal: LocalConversationRemoval,
    private val io: CoroutineDispatcher,
) : InvitationRepository {

    /**
     * Sends the type's enum name, builds the Invitation from the server response and caches it
     * unrevoked with zero acceptances. Stamping the "invitations" sync row here means cachedList
     * returns a list afterwards, even if list() has never run.
     */
    override suspend fun create(relationshipType: RelationshipType): AppResult<Invitation> =
        call {
            val dto = api.createInvitation(CreateInvitationRequestDto(relationshipType.name))
            val invitation = Invitation(
                invitationId = dto.invitationId,
                relationshipType = dto.relationshipType.toRelationshipType(),
                url = dto.url,
                expiresAt = dto.expiresAt,
            )
            // If the cache write throws, the invitation is still returned as Success.
            doBestEffort {
                invitationCache.upsert(listOf(invitation.toCachedEntity()))
                syncState.upsert(SyncStateEntity("invitations", System.currentTimeMillis()))
            }
            invitation
        }

    override suspend fun list(): AppResult<List<InvitationSummary>> = call {
        // replaceAll makes the cache match the server, so invitations missing from this response
        // drop out of the local list.
        val fresh = api.listInvitations().invitations.map { it.toDomain() }
        doBestEffort {
            invitationCache.replaceAll(fresh.map { it.toEntity() })
            syncState.upsert(SyncStateEntity("invitations", System.currentTimeMillis()))
        }
        fresh
    }

    /**
     * Always returns Success. The value is null when no "invitations" sync row exists, when that
     * lookup throws (getOrDefault(false)), or when reading the cache throws.
     */
    override suspend fun cachedList(): AppResult<List<InvitationSummary>?> = withContext(io) {
        val known = runCatching { syncState.find("invitations") != null }.getOrDefault(false)
        AppResult.Success(
            if (!known) {
                null
            } else {
                runCatching {
                    // Activity and URL are recomputed at read time. A row with expiresAt 1000 read
                    // at now 2000 comes back inactive with a null url, although the stored row
                    // keeps its url.
                    invitationCache.all().map { it.toSummary(System.currentTimeMillis()) }
                }.getOrNull()
            },
        )
    }

    /**
     * The local row is marked revoked only after the server call returns, using the device clock
     * as the revocation time. The block yields Unit because doBestEffort returns Unit.
     */
    override suspend fun revoke(invitationId: String): AppResult<Unit> = call {
        api.revokeInvitation(invitationId)
        doBestEffort { invitationCache.markRevoked(invitationId, System.currentTimeMillis()) }
    }

    /**
     * Resolving is read-only: neither this nor accept writes to any local cache.
     */
    override suspend fun resolve(token: String): AppResult<InvitationPreview> =
        call { api.resolveInvitation(InvitationTokenRequestDto(token)).toDomain() }

    override suspend fun accept(token: String): AppResult<AcceptedInvitation> =
        call { api.acceptInvitation(InvitationTokenRequestDto(token)).toDomain() }

    /**
     * Same replace-then-stamp pattern as list(), applied to the relationship cache and its
     * "relationships" sync row.
     */
    override suspend fun relationships(): AppResult<List<Relationship>> = call {
        val fresh = api.listRelationships().relationships.map { it.toDomain() }
        doBestEffort {
            relationshipCache.replaceAll(fresh.map { it.toEntity() })
            syncState.upsert(SyncStateEntity("relationships", System.currentTimeMillis()))
        }
        fresh
    }

    override suspend fun cachedRelationships(): AppResult<List<Relationship>?> = withContext(io) {
        val known = runCatching { syncState.find("relationships") != null }.getOrDefault(false)
        // `null` means nothing is cached yet; once a sync has run, the cached rows are returned
        // even when empty.
        val rows = runCatching { relationshipCache.all().map { it.toRelationship() } }.getOrNull()
        // Worked cases: empty rows and no sync row give null, empty rows after a sync give an
        // empty list, non-empty rows are returned whether or not a sync row exists, and a cache
        // read error gives null.
        AppResult.Success(rows?.takeUnless { it.isEmpty() && !known })
    }

    override suspend fun changeRelationshipType(
        peerUserId: String,
        type: RelationshipType,
    ): AppResult<RelationshipType> = call {
        // The returned type is the one echoed by the server, not the requested one.
        val dto = api.changeRelationshipType(peerUserId, ChangeRelationshipTypeRequestDto(type.name))
        // relationships() is a second network request whose own AppResult, success or failure, is
        // discarded here, so the type change still reports Success when the refresh fails.
        doBestEffort { relationships() } // refresh the persisted relationship snapshot
        dto.type.toRelationshipType()
    }

    /**
     * Not wrapped in call, because it needs its own error handling: a 404 counts as success and
     * other failures roll back the optimistic cache deletes.
     */
    override suspend fun removeRelationship(peerUserId: String): AppResult<Unit> =
        withContext(io) {
            // Snapshot the peer's cached relationship rows and direct chat so a failed remove can
            // restore them.
            val remoteChatId = removal.directWith(peerUserId)
            // If this read throws, the snapshot is empty and a later rollback restores no
            // relationship rows.
            val previousRelationships =
                runCatching { relationshipCache.all().filter { it.peerUserId == peerUserId } }
                    .getOrDefault(emptyList())
            val previousChat =
                remoteChatId?.let { runCatching { conversations.find(it) }.getOrNull() }

            // The cache rows are removed before the server answers, so readers see the
            // relationship gone right away.
            doBestEffort { relationshipCache.deletePeer(peerUserId) }
            remoteChatId?.let { doBestEffort { conversations.delete(it) } }

            try {
                val removed = api.removeRelationship(peerUserId)
                // Forget the local chat, preferring the conversation id returned by the server.
                removal.forget(removed.conversationId ?: remoteChatId, peerUserId)
                AppResult.Success(Unit)
            } catch (t: Throwable) {
                // Rethrowing keeps coroutine cancellation propagating instead of turning it into a
                // Failure result.
                if (t is CancellationException) throw t
                when (val error = t.toDomainError()) {
                    // 404 means the relationship is already gone: clean up locally and treat it
                    // as success.
                    is DomainError.Service ->
                        if (error.status == 404) {
                            // There is no server response on this path, so only the locally found
                            // chat id is available to forget.
                            removal.forget(remoteChatId, peerUserId)
                            AppResult.Success(Unit)
                        } else {
                            // Restore the optimistically removed relationship and chat.
                            doBestEffort { relationshipCache.upsert(previousRelationships) }
                            // The chat is restored only if a snapshot was read, so a chat whose
                            // cache lookup failed stays deleted.
                            previousChat?.let { doBestEffort { conversations.upsert(it) } }
                            AppResult.Failure(error)
                        }
                    // Any other failure: restore the optimistically removed relationship and chat.
                    else -> {
                        // Same rollback as the non-404 service case, for transport and other
                        // non-service errors.
                        doBestEffort { relationshipCache.upsert(previousRelationships) }
                        previousChat?.let { doBestEffort { conversations.upsert(it) } }
                        AppResult.Failure(error)
                    }
                }
            }
        }

    private suspend fun <T> call(block: suspend () -> T): AppResult<T> =
        withContext(io) {
            try {
                AppResult.Success(block())
            } catch (t: Throwable) {
                AppResult.Failure(t.toDomainError())
            }
        }

    // Best-effort local cache maintenance: a database failure must never discard or mask the
    // server result.
    private inline fun doBestEffort(block: () -> Unit) {
        // runCatching discards both the block's result and any exception it throws.
        runCatching(block)
    }

}

// --- DTO / entity <-> domain mappers ---

// Anything other than "PARTNER" is treated as a friendship.
internal fun String.toRelationshipType() = if (this == "PARTNER") RelationshipType.PARTNER else RelationshipType.FRIEND

/**
 * Maps a server invitation summary, keeping the server's active flag rather than deriving it the
 * way toSummary does for cached rows.
 */
private fun InvitationSummaryDto.toDomain() = InvitationSummary(
    invitationId = invitationId,
    relationshipType = relationshipType.toRelationshipType(),
    expiresAt = expiresAt,
    revokedAt = revokedAt,
    acceptanceCount = acceptanceCount,
    active = active,
    url = url
)

/**
 * A null existingRelationshipType stays null, and any non-null value is narrowed to PARTNER or
 * FRIEND. The comparison is case-sensitive, so "partner" maps to FRIEND.
 */
private fun InvitationPreviewDto.toDomain() = InvitationPreview(
    invitationId = invitationId,
    relationshipType = relationshipType.toRelationshipType(),
    expiresAt = expiresAt,
    inviterUserId = inviter.userId,
    inviterDisplayName = inviter.displayName,
    isSelfInvite = isSelfInvite,
    existingRelationshipType = existingRelationshipType?.toRelationshipType()
)

/**
 * Flattens the nested peer object into peerUserId and peerDisplayName, and both types pass through
 * the PARTNER-or-FRIEND string mapping.
 */
private fun AcceptInvitationResponseDto.toDomain() = AcceptedInvitation(
    relationshipId = relationshipId,
    requestedType = requestedType.toRelationshipType(),
    effectiveType = effectiveType.toRelationshipType(),
    downgraded = downgraded,
    downgradeReason = downgradeReason,
    conversationId = conversationId,
    peerUserId = peer.userId,
    peerDisplayName = peer.displayName
)

/**
 * Flattens peer fields into the domain Relationship, including whether the peer already has a
 * partner.
 */
private fun RelationshipDto.toDomain() = Relationship(
    relationshipId = relationshipId,
    type = type.toRelationshipType(),
    createdAt = createdAt,
    peerUserId = peer.userId,
    peerDisplayName = peer.displayName,
    peerHasPartner = peer.hasPartner
)

/**
 * Stores the enum name, which toRelationship reads back with valueOf. For example, "PARTNER"
 * round-trips to PARTNER, while an unrecognised stored string reads back as FRIEND.
 */
private fun Relationship.toEntity() = CachedRelationshipEntity(
    relationshipId = relationshipId,
    type = type.name,
    createdAt = createdAt,
    peerUserId = peerUserId,
    peerDisplayName = peerDisplayName,
    peerHasPartner = peerHasPartner
)

// Unknown stored types fall back to FRIEND.
internal fun CachedRelationshipEntity.toRelationship() = Relationship(
    relationshipId = relationshipId,
    type = runCatching { RelationshipType.valueOf(type) }.getOrDefault(RelationshipType.FRIEND),
    createdAt = createdAt,
    peerUserId = peerUserId,
    peerDisplayName = peerDisplayName,
    peerHasPartner = peerHasPartner
)

// A freshly created invitation is cached as unrevoked with no acceptances.
internal fun Invitation.toCachedEntity() = CachedInvitationEntity(
    invitationId = invitationId,
    relationshipType = relationshipType.name,
    expiresAt = expiresAt,
    revokedAt = null,
    acceptanceCount = 0,
    url = url
)

// Invitation-list mirror: copies the server's revoked_at/acceptance_count and url.
private fun InvitationSummary.toEntity() = CachedInvitationEntity(
    invitationId = invitationId,
    relationshipType = relationshipType.name,
    expiresAt = expiresAt,
    revokedAt = revokedAt,
    acceptanceCount = acceptanceCount,
    url = url
)

// Activity is derived locally from revocation and expiry; the URL is only
// exposed while the invitation is active.
internal fun CachedInvitationEntity.toSummary(nowMillis: Long) = InvitationSummary(
    invitationId = invitationId,
    relationshipType = runCatching { RelationshipType.valueOf(relationshipType) }
        .getOrDefault(RelationshipType.FRIEND),
    expiresAt = expiresAt,
    revokedAt = revokedAt,
    acceptanceCount = acceptanceCount,
    active = revokedAt == null && expiresAt > nowMillis,
    url = url.takeIf { revokedAt == null && expiresAt > nowMillis }
)
