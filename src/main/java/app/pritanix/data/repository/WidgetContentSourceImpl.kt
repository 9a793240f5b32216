/*
 * Builds the home-screen widget's view of one conversation: its title, one chosen note, the path
 * of that note's preview and a timestamp, all computed on the injected dispatcher. The two content
 * overloads share resolve, which loads conversations, then notes, then pending drafts, and returns
 * the first Failure it meets. The partner and suggestion lookups read invitation relationships,
 * and the suggestion also reads conversations.
 */
package app.pritanix.data.repository

import app.pritanix.domain.conversation.ConversationRepository
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.error.DomainError
import app.pritanix.domain.identity.IdentityRepository
import app.pritanix.domain.invitation.InvitationRepository
import app.pritanix.domain.invitation.RelationshipType
import app.pritanix.domain.note.NoteRepository
import app.pritanix.domain.widget.WidgetContent
import app.pritanix.domain.widget.WidgetContentSource
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * [WidgetContentSource] backed by the real repositories. Reads the cached
 * conversations and notes first and only falls back to the server when the
 * cache has nothing, so the widget can still render offline.
 */
@Singleton
class WidgetContentSourceImpl @Inject constructor(
    private val conversations: ConversationRepository,
    private val notes: NoteRepository,
    private val invitations: InvitationRepository,
    private val identity: IdentityRepository,
    private val io: CoroutineDispatcher,
) : WidgetContentSource {

    /**
     * Without a note id, resolve picks the most recently edited note.
     */
    override suspend fun content(conversationId: String) =
        resolve(conversationId, noteId = null)

    override suspend fun content(conversationId: String, noteId: String) =
        resolve(conversationId, noteId)

    /**
     * Gives null when the cached profile is not a Success.
     */
    override suspend fun myUserId(): String? =
        (identity.cachedProfile() as? AppResult.Success)?.value?.userId

    private suspend fun resolve(
        conversationId: String,
        noteId: String?,
    ): AppResult<WidgetContent> = withContext(io) {
        // Any result from the cache other than Success, not just an empty one, triggers the
        // network call. A network Failure is returned as is.
        val freshConversations = when (val fresh = conversations.cachedConversations()) {
            is AppResult.Success -> fresh.value
            else -> when (val fetched = conversations.conversations()) {
                is AppResult.Success -> fetched.value
                is AppResult.Failure -> return@withContext fetched
            }
        }
        // An unknown conversation id is reported as a 404 service error rather than as empty
        // content.
        val conversation = freshConversations.firstOrNull { it.conversationId == conversationId }
            ?: return@withContext AppResult.Failure(DomainError.Service(404, null))
        val freshNotes = when (val fresh = notes.cachedNotes(conversationId)) {
            is AppResult.Success -> fresh.value
            else -> when (val fetched = notes.notes(conversationId)) {
                is AppResult.Success -> fetched.value
                is AppResult.Failure -> return@withContext fetched
            }
        }
        // Maps note ids to the value of each pending draft. renderedAt reads that value as a file
        // path. Notes whose draft lookup fails are left out.
        val draftByNoteId = freshNotes.mapNotNull { note ->
            (notes.pendingComposite(note.noteId) as? AppResult.Success)?.value?.let { note.noteId to it }
        }.toMap()
        // An explicitly requested note wins; otherwise take the note edited last,
        // counting the write time of its pending draft as an edit.
        val note = noteId?.let { pid -> freshNotes.firstOrNull { it.noteId == pid } }
            ?: freshNotes.maxByOrNull { note ->
                val editorRefTime = draftByNoteId[note.noteId]?.let(::renderedAt) ?: 0L
                // For example, a note with updatedAt 1000 whose draft file reports 1500 scores
                // 1500. A note without a draft scores only its updatedAt.
                maxOf(note.updatedAt, editorRefTime)
            }
        // note is null when the notes list is empty or the requested id is not in it.
        val revisionId = note?.currentRevisionId
        // A pending draft takes precedence over the last saved composite.
        val draft = note?.let { draftByNoteId[it.noteId] }
        val markdown = when {
            draft != null -> draft
            // A note that has no current revision and no draft gets no preview.
            note == null || revisionId == null -> null
            else -> (notes.cachedComposite(note.noteId, revisionId) as? AppResult.Success)?.value
        }
        // A failed cachedComposite lookup still produces Success, with a null previewPath. The
        // timestamp falls back to the conversation's own when there is no note.
        AppResult.Success(
            WidgetContent(
                conversationId = conversationId,
                title = conversation.title,
                noteId = note?.noteId,
                previewPath = markdown,
                updatedAt = note?.updatedAt ?: conversation.updatedAt,
                creatorUserId = note?.creatorUserId,
            ),
        )
    }

    /** When the rendered draft at [path] was last written (its file mtime). */
    private fun renderedAt(path: String): Long =
        runCatching { File(path).lastModified() }.getOrDefault(0L)

    /**
     * Reads only cached relationships. It gives null on a Failure or when no PARTNER relationship
     * exists.
     */
    override suspend fun partnerUserId(): String? = withContext(io) {
        (invitations.cachedRelationships() as? AppResult.Success)?.value
            ?.firstOrNull { it.type == RelationshipType.PARTNER }
            ?.peerUserId
    }

    /**
     * Unlike resolve, this calls relationships() and conversations() directly instead of checking
     * the cache first.
     */
    override suspend fun suggestedConversationId(): AppResult<String?> = withContext(io) {
        val relationships = when (val rels = invitations.relationships()) {
            is AppResult.Success -> rels.value
            is AppResult.Failure -> return@withContext rels
        }
        val partner = relationships.firstOrNull { it.type == RelationshipType.PARTNER }
        val userConversations = when (val list = conversations.conversations()) {
            is AppResult.Success -> list.value
            is AppResult.Failure -> return@withContext list
        }
        // The first conversation that has the partner as a member wins. Otherwise the most
        // recently updated conversation is used, and the result is null when the list is empty.
        val suggested = partner
            ?.let { p -> userConversations.firstOrNull { conversation -> conversation.members.any { it.userId == p.peerUserId } } }
            ?: userConversations.maxByOrNull { it.updatedAt }
        AppResult.Success(suggested?.conversationId)
    }
}
