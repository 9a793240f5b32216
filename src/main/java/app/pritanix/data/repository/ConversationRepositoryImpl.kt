package app.pritanix.data.repository

import app.pritanix.data.local.entity.CachedConversationEntity
import app.pritanix.data.remote.dto.ConversationMemberDto
import app.pritanix.domain.conversation.Conversation
import app.pritanix.domain.conversation.ConversationMember
import app.pritanix.domain.conversation.ConversationType
import app.pritanix.domain.conversation.LatestNote
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * ignoreUnknownKeys lets stored member JSON with extra fields still decode, instead of failing and
 * falling back to an empty member list.
 */
private val cacheJson = Json { ignoreUnknownKeys = true }

private fun Conversation.toCache() = CachedConversationEntity(
    conversationId = conversationId,
    type = type.name,
    createdAt = createdAt,
    updatedAt = updatedAt,
    membersJson = cacheJson.encodeToString(
        members.map { ConversationMemberDto(it.userId, it.displayName, it.role.name) }
    ),
    lastSyncedAt = System.currentTimeMillis(),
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
        cacheJson.decodeFromString<List<ConversationMemberDto>>(membersJson)
    }.getOrDefault(emptyList()).map {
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
