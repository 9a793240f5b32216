package app.pritanix.data.repository

import app.pritanix.data.local.entity.CachedInvitationEntity
import app.pritanix.data.local.entity.CachedRelationshipEntity
import app.pritanix.data.local.entity.SyncStateEntity
import app.pritanix.data.remote.dto.AcceptInvitationResponseDto
import app.pritanix.data.remote.dto.InvitationPreviewDto
import app.pritanix.data.remote.dto.InvitationSummaryDto
import app.pritanix.data.remote.dto.RelationshipDto
import app.pritanix.domain.invitation.AcceptedInvitation
import app.pritanix.domain.invitation.Invitation
import app.pritanix.domain.invitation.InvitationPreview
import app.pritanix.domain.invitation.InvitationSummary
import app.pritanix.domain.invitation.Relationship
import app.pritanix.domain.invitation.RelationshipType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// Sync-state cursor keys.
private const val INVITATIONS_SYNC_KEY = "invitations"
/**
 * Each list call keeps its own sync-state row under one of these keys, so renaming a key leaves
 * the old cursor row behind.
 */
private const val RELATIONSHIPS_SYNC_KEY = "relationships"

/**
 * Reads go to the server and mirror results into local tables. A DAO exception inside a map or
 * onSuccess block is thrown out of the call rather than returned as a failed Result.
 */
class InvitationRepositoryImpl(
    private val invitationRemote: InvitationRemote,
    private val relationshipRemote: RelationshipRemote,
    private val invitationDao: InvitationDao,
    private val relationshipDao: RelationshipDao,
    private val syncStateDao: SyncStateDao,
    private val nowMillis: () -> Long = { System.currentTimeMillis() }
) : InvitationRepository {

    // The cache is written only after the server call succeeds. A failed create leaves the local
    // table untouched.
    override suspend fun createInvitation(relationshipType: RelationshipType): Result<Invitation> =
        invitationRemote.create(relationshipType).map { dto ->
            val invitation = dto.invitation.toDomain()
            // Cache the invitation we just received so getActiveInvitation /
            // getInvitation can return its URL later.
            invitationDao.upsert(invitation.toCachedEntity())
            invitation
        }

    // A failed server call is returned as a failure without consulting the cache. The fallback
    // runs only on a successful null, and the current time goes to getCurrent.
    override suspend fun getActiveInvitation(): Result<Invitation?> =
        // When the server returns no current invitation, fall back to the locally
        // cached one. Null if nothing is cached.
        invitationRemote.getActive().map { dto ->
            dto?.toDomain() ?: invitationDao.getCurrent(nowMillis())?.toInvitation()
        }

    override suspend fun getInvitation(invitationId: String): Result<Invitation?> =
        // Served from the local cache. A cache miss reads as null, not an error —
        // this never hits the network, so there's no failure case here.
        Result.success(invitationDao.getById(invitationId)?.toInvitation())

    override suspend fun getInvitationPreview(token: String): Result<InvitationPreview> =
        invitationRemote.getPreview(token).map { it.toDomain() }

    override suspend fun revokeInvitation(invitationId: String): Result<Unit> =
        invitationRemote.revoke(invitationId).onSuccess {
            // The revocation time comes from the local clock, not the server. A failed revoke
            // leaves the cached row as it was.
            invitationDao.markRevoked(invitationId, nowMillis())
        }

    override suspend fun listInvitations(): Result<List<InvitationSummary>> =
        invitationRemote.list().map { page ->
            page.items.map { it.toDomain() }.also { items ->
                // Replace-mirror cached rows by id rather than wiping the table first:
                // invitation_id is stable, so a plain upsert is an idempotent merge.
                invitationDao.upsertAll(page.items.map { it.toDomain().toEntity() })
                // The rows are written before the cursor, so if upsertAll throws, the stored
                // cursor is not advanced. Only the first page's next_cursor is recorded here.
                syncStateDao.upsert(
                    SyncStateEntity(
                        entityKey = INVITATIONS_SYNC_KEY,
                        cursor = page.next_cursor,
                        lastSyncedAtEpochMillis = nowMillis()
                    )
                )
            }
        }

    override suspend fun acceptInvitation(token: String): Result<AcceptedInvitation> =
        // No side effects here.
        invitationRemote.accept(token).map { it.toDomain() }

    override suspend fun listRelationships(): Result<List<Relationship>> =
        relationshipRemote.list().map { page ->
            page.items.map { it.toDomain() }.also { items ->
                // Replace cached cards by server identity so reloading can never
                // accumulate duplicates.
                relationshipDao.replaceAll(items.map { it.toEntity() })
                // Same ordering as the invitation list: the cached rows are replaced first, then
                // the relationship cursor and sync time are stored.
                syncStateDao.upsert(
                    SyncStateEntity(
                        entityKey = RELATIONSHIPS_SYNC_KEY,
                        cursor = page.next_cursor,
                        lastSyncedAtEpochMillis = nowMillis()
                    )
                )
            }
        }

    // This emits only what is in the local table and never calls the server. New data appears
    // after listRelationships writes it.
    override fun observeRelationships(): Flow<List<Relationship>> =
        relationshipDao.observeAll().map { rows -> rows.map { it.toRelationship() } }

    override suspend fun deleteRelationship(relationshipId: String): Result<Unit> =
        relationshipRemote.delete(relationshipId).onSuccess {
            // The local row is removed only after the server confirms the delete, so a failed call
            // keeps the cached relationship.
            relationshipDao.delete(relationshipId)
        }
}
