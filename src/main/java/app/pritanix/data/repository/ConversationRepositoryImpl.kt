/*
 * Fetches conversations from the control-plane API and mirrors them into a local conversation
 * cache, falling back to that cache when a listing failure maps to Offline. Each suspend method
 * runs its work on the injected io dispatcher, and most turn exceptions into AppResult failures
 * while rethrowing cancellation. A listing also refreshes the live-notes store and reconciles the
 * cache: listed conversations get fresh rows, unlisted direct chats cached before the request are
 * removed and passed to goneDirectChats, and other unlisted conversations are kept, groups flagged
 * inaccessible. ensureDirect writes a stub row so a new thread can show before the next listing,
 * and the file-level mappers convert between domain objects and cached rows, storing members as
 * JSON.
 */
package app.pritanix.data.repository

import app.pritanix.data.local.dao.ConversationCacheDao
import app.pritanix.data.local.dao.NoteCacheDao
import app.pritanix.data.local.dao.RelationshipCacheDao
import app.pritanix.data.local.entity.CachedConversationEntity
import app.pritanix.data.note.LiveNotesStore
import app.pritanix.data.remote.ControlPlaneApi
import app.pritanix.data.remote.dto.ConversationMemberDto
import app.pritanix.data.remote.dto.CreateFriendRequestDto
import app.pritanix.domain.conversation.Conversation
import app.pritanix.domain.conversation.ConversationMember
import app.pritanix.domain.conversation.ConversationRepository
import app.pritanix.domain.conversation.ConversationType
import app.pritanix.domain.conversation.EnsuredDirect
import app.pritanix.domain.conversation.LatestNote
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.error.DomainError
import app.pritanix.domain.note.LiveNote
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Singleton
class ConversationRepositoryImpl @Inject constructor(
    private val api: ControlPlaneApi,
    private val cache: ConversationCacheDao,
    private val notes: NoteCacheDao,
    private val relationships: RelationshipCacheDao,
    private val goneDirectChats: GoneDirectChats,
    private val io: CoroutineDispatcher,
    private val liveNotes: LiveNotesStore = LiveNotesStore(),
) : ConversationRepository {

    /**
     * What is already on this device. An empty cache is reported as [DomainError.Offline].
     */
    override suspend fun cachedConversations(): AppResult<List<Conversation>> = withContext(io) {
        try {
            val rows = cache.all()
            if (rows.isNotEmpty()) return@withContext AppResult.Success(rows.map { it.toDomain() })

            AppResult.Failure(DomainError.Offline)
        } catch (t: Throwable) {
            AppResult.Failure(t.toDomainError())
        }
    }

    override suspend fun ensureDirect(
        peerUserId: String,
    ): AppResult<EnsuredDirect> = withContext(io) {
        try {
            val response = api.ensureDirectConversation(
                CreateFriendRequestDto(userId = peerUserId),
            )
            // Write-through a row for the conversation so the thread can paint from cache;
            // an existing row is left untouched.
            cacheConversationIfAbsent(response.conversationId, peerUserId)
            AppResult.Success(
                EnsuredDirect(
                    conversationId = response.conversationId,
                    created = response.created,
                ),
            )
        } catch (t: Throwable) {
            // Cancellation is rethrown so the calling coroutine is cancelled instead of receiving
            // a Failure.
            if (t is CancellationException) throw t
            AppResult.Failure(t.toDomainError())
        }
    }

    /**
     * Caches a minimal direct-conversation row with the peer as its only member, unless a row
     * for the conversation already exists. The peer's name comes from the cached relationships,
     * or is empty when it can't be found.
     */
    private suspend fun cacheConversationIfAbsent(conversationId: String, peerUserId: String) {
        // An existing row may carry fuller data from a listing, so the stub is written only for an
        // unknown conversation.
        if (cache.exists(conversationId)) return

        // A failed read of the relationship cache is treated like a missing peer, giving an empty
        // name rather than failing ensureDirect.
        val peerDisplayName = runCatching { relationships.all() }
            .getOrDefault(emptyList())
            .firstOrNull { it.peerUserId == peerUserId }
            ?.peerDisplayName
            .orEmpty()
        // cachedAt is stamped with this moment, so a stub written while a listing request is in
        // flight is newer than that request's askedAt and survives its pruning.
        val now = System.currentTimeMillis()
        cache.upsert(
            CachedConversationEntity(
                conversationId = conversationId,
                type = ConversationType.DIRECT.name,
                createdAt = now,
                updatedAt = now,
                membersJson = cacheJson.encodeToString(
                    ListSerializer(ConversationMemberDto.serializer()),
                    listOf(
                        ConversationMemberDto(
                            userId = peerUserId,
                            displayName = peerDisplayName,
                            role = "MEMBER",
                        ),
                    ),
                ),
                cachedAt = now,
            ),
        )
    }

    override suspend fun deleteEmptyDirect(peerUserId: String): AppResult<Unit> =
        withContext(io) {
            try {
                api.deleteEmptyDirectConversation(CreateFriendRequestDto(userId = peerUserId))
                AppResult.Success(Unit)
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                AppResult.Failure(t.toDomainError())
            }
        }

    override suspend fun hideForMe(conversationId: String): AppResult<Unit> = withContext(io) {
        try {
            // If the server call fails the cached copy is kept, so local state stays in line with
            // the server.
            api.hideConversation(conversationId)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            return@withContext AppResult.Failure(t.toDomainError())
        }
        // Once the server has hidden it, the local copy goes too.
        forgetCached(conversationId)
        AppResult.Success(Unit)
    }

    override suspend fun forgetLocally(conversationId: String): AppResult<Unit> = withContext(io) {
        // The server is not asked; only the local copy is dropped.
        forgetCached(conversationId)
        AppResult.Success(Unit)
    }

    private suspend fun forgetCached(conversationId: String) {
        // Drops the conversation's cached notes and then its row; failures are ignored.
        runCatching {
            // Notes go first; if that delete throws, the block stops and the conversation row
            // stays.
            notes.deleteConversation(conversationId)
            cache.delete(conversationId)
        }
    }

    override fun observeCachedConversations(): Flow<List<Conversation>> =
        cache.observeAll().map { rows -> rows.map { it.toDomain() } }

    override suspend fun hasCached(conversationId: String): Boolean = withContext(io) {
        // A failed local read counts as having no cached copy.
        runCatching { cache.exists(conversationId) }.getOrDefault(false)
    }

    override suspend fun markInaccessible(conversationId: String) {
        withContext(io) {
            // Failures are swallowed; callers get no signal whether the row was flagged.
            runCatching { cache.markInaccessible(conversationId) }
        }
    }

    override suspend fun conversations(): AppResult<List<Conversation>> = withContext(io) {
        try {
            // Taken before the request leaves: a direct chat missing from the listing is only
            // dropped from the cache if its row was cached before this moment.
            val askedAt = System.currentTimeMillis()
            val response = api.listConversations()
            // Live notes are replaced with the server's list for each conversation.
            liveNotes.replaceAll(
                response.conversations.associate { dto ->
                    dto.conversationId to dto.liveNotes.map {
                        LiveNote(it.noteId, dto.conversationId, it.startedByUserId, it.startedAt)
                    }
                },
            )

            val conversations = response.conversations.map { dto ->
                Conversation(
                    conversationId = dto.conversationId,
                    type = if (dto.type == "DIRECT") ConversationType.DIRECT else ConversationType.GROUP,
                    createdAt = dto.createdAt,
                    updatedAt = dto.updatedAt,
                    members = dto.members.map { member ->
                        ConversationMember(
                            userId = member.userId,
                            displayName = member.displayName,
                            role = parseGroupRole(member.role),
                        )
                    },
                    name = dto.name,
                    ownerUserId = dto.ownerUserId,
                    membershipVersion = dto.membershipVersion,
                    latestNote = dto.latestNote?.let {
                        LatestNote(
                            noteId = it.noteId,
                            revisionId = it.revisionId,
                            updatedAt = it.updatedAt,
                        )
                    },
                )
            }

            // Make the cache equal the server's list. Unlisted direct chats cached before the
            // request are dropped; other unlisted groups are kept but marked inaccessible.
            // A failure here is ignored.
            var pruned: List<String> = emptyList()
            runCatching {
                // Existing rows are keyed by id so both pruning and the updatedAt merge below can
                // look up the cached copy of a conversation.
                val existing = cache.all().associateBy { it.conversationId }
                val listedIds = conversations.mapTo(mutableSetOf()) { it.conversationId }

                // Example: askedAt is 1000; an unlisted direct row cached at 900 is pruned, while
                // one cached at 1200 by ensureDirect during this request is kept.
                pruned = existing.values
                    .filterNot { it.conversationId in listedIds }
                    .filter { it.type == ConversationType.DIRECT.name && it.cachedAt < askedAt }
                    .map { it.conversationId }
                val prunedIds = pruned.toSet()

                // Unlisted rows that were not pruned stay in the cache; groups are flagged
                // inaccessible, direct rows are kept unchanged.
                val keptAsInaccessible = existing.values
                    .filterNot { it.conversationId in listedIds || it.conversationId in prunedIds }
                    .map {
                        if (it.type == ConversationType.DIRECT.name) it else it.copy(inaccessible = true)
                    }

                val rows = conversations.map { conversation ->
                    // Never move updatedAt backward.
                    val localUpdatedAt = existing[conversation.conversationId]?.updatedAt ?: 0L
                    // Example: the server reports 500 and the cached row has 700, so the row keeps
                    // 700; the list returned to the caller still carries 500.
                    conversation.copy(updatedAt = maxOf(conversation.updatedAt, localUpdatedAt))
                        .toCache()
                }

                // The cache is replaced as a whole, so pruned rows disappear simply by being left
                // out of this list.
                cache.replaceAll(rows + keptAsInaccessible)
            }
            // pruned is assigned before the cache write, so these ids are forgotten even if
            // replaceAll throws afterwards.
            pruned.forEach { goneDirectChats.forget(it) }
            AppResult.Success(conversations)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            val failure = t.toDomainError()
            // Only an Offline failure falls back to the cache; every other error is returned as
            // is.
            if (failure !is DomainError.Offline) return@withContext AppResult.Failure(failure)

            // If the cache cannot be read, the original Offline failure is reported.
            val cached = runCatching { cache.all().map { it.toDomain() } }.getOrNull()
            // Unlike cachedConversations, an empty cache here is still a Success with an empty
            // list.
            if (cached != null) return@withContext AppResult.Success(cached)

            AppResult.Failure(failure)
        }
    }

}

/**
 * Ignoring unknown keys lets member JSON with extra fields still decode instead of falling back to
 * an empty list.
 */
private val cacheJson = Json { ignoreUnknownKeys = true }

/**
 * Roles are stored by their enum name and cachedAt is stamped at conversion, so every listed row
 * counts as freshly cached for the next pruning.
 */
private fun Conversation.toCache() = CachedConversationEntity(
    conversationId = conversationId,
    type = type.name,
    createdAt = createdAt,
    updatedAt = updatedAt,
    membersJson = cacheJson.encodeToString(
        members.map { ConversationMemberDto(it.userId, it.displayName, it.role.name) }
    ),
    cachedAt = System.currentTimeMillis(),
    name = name,
    ownerUserId = ownerUserId,
    membershipVersion = membershipVersion,
    inaccessible = inaccessible,
    latestNoteId = latestNote?.noteId,
    latestRevisionId = latestNote?.revisionId,
    latestNoteAt = latestNote?.updatedAt,
)

// Unreadable cached type or members fall back to GROUP and an empty member list.
fun CachedConversationEntity.toDomain() = Conversation(
    conversationId = conversationId,
    type = runCatching { ConversationType.valueOf(type) }.getOrDefault(ConversationType.GROUP),
    createdAt = createdAt,
    updatedAt = updatedAt,
    members = runCatching {
        // Undecodable member JSON yields an empty member list rather than failing the whole row.
        cacheJson.decodeFromString<List<ConversationMemberDto>>(membersJson)
    }.getOrDefault(emptyList()).map {
        // Each stored role string is parsed back with parseGroupRole, the same parser used for
        // server responses.
        ConversationMember(
            userId = it.userId,
            displayName = it.displayName,
            role = parseGroupRole(it.role),
        )
    },
    name = name,
    ownerUserId = ownerUserId,
    membershipVersion = membershipVersion,
    inaccessible = inaccessible,
    latestNote = latestNoteId?.let { noteId ->
        latestRevisionId?.let { revision ->
            LatestNote(
                noteId = noteId,
                revisionId = revision,
                updatedAt = latestNoteAt ?: updatedAt,
            )
        }
    },
)
