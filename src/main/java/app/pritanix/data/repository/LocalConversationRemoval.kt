package app.pritanix.data.repository

import app.pritanix.data.local.dao.ConversationCacheDao
import app.pritanix.data.local.dao.DrawingDraftDao
import app.pritanix.data.local.dao.NoteCacheDao
import app.pritanix.data.local.dao.PendingRevisionDao
import app.pritanix.data.local.dao.RelationshipCacheDao
import app.pritanix.domain.drawing.DraftPreviewRepository
import app.pritanix.domain.notification.MutedConversations
import app.pritanix.domain.widget.WidgetRefreshScheduler
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Clears what a removed conversation leaves behind on this device.
 *
 * Each step runs on its own, so one step's failure does not leave the next
 * behind.
 */
@Singleton
class LocalConversationRemoval @Inject constructor(
    private val conversations: ConversationCacheDao,
    private val notes: NoteCacheDao,
    private val relationships: RelationshipCacheDao,
    private val drafts: DrawingDraftDao,
    private val pending: PendingRevisionDao,
    private val previews: DraftPreviewRepository,
    private val muted: MutedConversations,
    private val widgets: WidgetRefreshScheduler,
    private val io: CoroutineDispatcher,
) : GoneDirectChats {

    /**
     * Clears conversation-keyed state only; the peer's relationship and draft stay.
     */
    override suspend fun forget(conversationId: String) = forget(conversationId, peerUserId = null)

    /**
     * Id of the direct conversation with [peerUserId], preferring accessible
     * ones; null when there is none or the lookup fails.
     */
    suspend fun directWith(peerUserId: String?): String? = withContext(io) {
        runCatching {
            conversations.all()
                .filter { entity ->
                    val conversation = entity.toDomain()
                    !conversation.isGroup && conversation.members.any { member -> member.userId == peerUserId }
                }
                .sortedBy { it.inaccessible }
                .firstOrNull()
        }.getOrNull()?.conversationId
    }

    /**
     * [peerUserId], when given, also clears state keyed by the peer rather
     * than by the conversation: the pairwise relationship and the draft keyed
     * `peer:<userId>`. Runs to the end even if the caller is cancelled.
     */
    suspend fun forget(conversationId: String?, peerUserId: String?) = withContext(io + NonCancellable) {
        peerUserId?.let {
            step { relationships.deletePeer(it) }
            step { drafts.delete(peerDraftKey(it)) }
            step { previews.clearDraft(peerDraftKey(it)) }
        }
        // Peer-keyed state is cleared even when there is no conversation id.
        conversationId ?: return@withContext
        step { widgets.forget(conversationId) }
        // Note ids are read before notes.deleteConversation below, which would leave nothing to
        // look them up by. A failed read yields no ids, so the conversation-wide steps still run.
        val noteIds = runCatching { notes.notes(conversationId).map { it.noteId } }.getOrElse { emptyList() }
        noteIds.forEach { noteId ->
            step { drafts.delete(noteId) }
            step { pending.deleteForNote(noteId) }
            step { previews.clearDraft(noteId) }
            step { previews.clearPosted(noteId) }
        }
        step { drafts.delete(newNoteDraftKey(conversationId)) }
        step { previews.clearDraft(newNoteDraftKey(conversationId)) }
        step { notes.deleteConversation(conversationId) }
        step { conversations.delete(conversationId) }
        step { muted.setMuted(conversationId, false) }
    }

    /** Runs [block], swallowing any failure except cancellation. */
    private inline fun step(block: () -> Unit) {
        try {
            block()
        } catch (throwable: Throwable) {
            // A cancellation thrown inside a step ends the whole run, even under NonCancellable.
            // Any other failure is dropped so the next step still runs.
            if (throwable is CancellationException) throw throwable
        }
    }

    private companion object {
        /**
         * For example, "u1" gives "peer:u1". Changing this format leaves drafts saved under the
         * old keys uncleared.
         */
        fun peerDraftKey(peerUserId: String): String = "peer:$peerUserId"

        /**
         * For example, "c1" gives "draft:c1".
         */
        fun newNoteDraftKey(conversationId: String): String = "draft:$conversationId"
    }
}
