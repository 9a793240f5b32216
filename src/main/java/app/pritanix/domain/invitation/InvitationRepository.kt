package app.pritanix.domain.invitation

import app.pritanix.domain.error.AppResult

/**
 * The cached defaults return Success(null), so an implementation without a cache reports "no
 * cached view" rather than an empty list.
 */
interface InvitationRepository {
    suspend fun create(relationshipType: RelationshipType): AppResult<Invitation>
    suspend fun list(): AppResult<List<InvitationSummary>>

    /** Instant view from the on-device cache, or null. */
    suspend fun cachedList(): AppResult<List<InvitationSummary>?> = AppResult.Success(null)
    suspend fun revoke(invitationId: String): AppResult<Unit>

    suspend fun resolve(token: String): AppResult<InvitationPreview>

    /**
     * The relationship may be created with a different type than requested; read effectiveType and
     * downgraded from the result.
     */
    suspend fun accept(token: String): AppResult<AcceptedInvitation>

    suspend fun relationships(): AppResult<List<Relationship>>

    /** Instant view from the on-device cache, or null. @see cachedList */
    suspend fun cachedRelationships(): AppResult<List<Relationship>?> = AppResult.Success(null)
    suspend fun removeRelationship(peerUserId: String): AppResult<Unit>

    /** Changes the relationship type with [peerUserId].
     * Resolves to the *effective* type, which may differ from the requested one. */
    suspend fun changeRelationshipType(
        peerUserId: String,
        type: RelationshipType,
    ): AppResult<RelationshipType>
}
