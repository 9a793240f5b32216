package app.pritanix.data.push

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner

import app.pritanix.data.identity.SessionStore
import app.pritanix.data.repository.LocalConversationRemoval
import app.pritanix.domain.attention.AttentionRepository
import app.pritanix.domain.conversation.ConversationRepository
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.invitation.InvitationRepository
import app.pritanix.domain.live.SignalNudge
import app.pritanix.domain.live.SignalNudgeBus
import app.pritanix.domain.note.LiveNotes
import app.pritanix.domain.note.NoteRepository
import app.pritanix.domain.notification.MutedConversations
import app.pritanix.domain.push.NoteUpdateBus
import app.pritanix.domain.social.SocialUpdateBus
import app.pritanix.domain.widget.WidgetRefreshScheduler

import com.google.firebase.messaging.RemoteMessage

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Receives Firebase data pushes and routes each one to its handler.
 *
 * Note events either nudge the open list live via [NoteUpdateBus] (when the app
 * is foregrounded) or post a notification through [NoteNotifications], and then
 * schedule a background sync via [NotePushSyncScheduler]. Social events
 * (invitations, partners, groups, profiles) refresh local state on [pushScope]
 * and notify open screens through [SocialUpdateBus].
 */
@AndroidEntryPoint
class NibiMessagingService : Hilt_NibiMessagingService() {

    @Inject lateinit var noteNotifications: NoteNotifications
    @Inject lateinit var groupNotifications: GroupNotifications
    @Inject lateinit var invitationNotifications: InvitationNotifications
    @Inject lateinit var partnerNotifications: PartnerNotifications
    @Inject lateinit var noteUpdates: NoteUpdateBus
    @Inject lateinit var pushSync: NotePushSyncScheduler
    @Inject lateinit var conversations: ConversationRepository
    @Inject lateinit var conversationRemoval: LocalConversationRemoval
    @Inject lateinit var notes: NoteRepository
    @Inject lateinit var mutedConversations: MutedConversations
    @Inject lateinit var widgetRefresh: WidgetRefreshScheduler
    @Inject lateinit var nudges: SignalNudgeBus
    @Inject lateinit var liveNotes: LiveNotes
    @Inject lateinit var liveInvites: LiveInviteCoordinator
    @Inject lateinit var invitations: InvitationRepository
    @Inject lateinit var session: SessionStore
    @Inject lateinit var pushTokenScheduler: PushTokenScheduler
    @Inject lateinit var socialUpdates: SocialUpdateBus
    @Inject lateinit var groupAccessRevoked: GroupAccessRevokedScheduler
    @Inject lateinit var profileRefresh: ProfileRefreshScheduler
    @Inject lateinit var attention: AttentionRepository

    /**
     * SupervisorJob keeps one failing launch from cancelling the others. Work launched here is not
     * awaited, so onMessageReceived returns before it finishes, and onDestroy cancels whatever is
     * still running.
     */
    private val pushScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Tokens rotate; schedule a re-registration so pushes keep arriving. */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        pushTokenScheduler.scheduleSync()
    }

    /** Best-effort per-conversation mute check; a store failure defaults to NOT muted. */
    private fun muted(conversationId: String): Boolean {
        if (conversationId.isBlank()) return false
        // This blocks the calling thread until the mute store answers. A thrown error defaults to
        // false, so a store failure still lets the notification through.
        return runCatching { runBlocking { mutedConversations.isMuted(conversationId) } }.getOrDefault(false)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // Pushes are ignored unless this device is enrolled.
        val enrolled = runCatching { runBlocking { session.enrollment() } }.getOrNull() ?: return
        // Parsers are tried in a fixed order and the first match consumes the push. Moving a check
        // changes which handler wins for a payload that more than one parser accepts.
        val nudge = SignalNudge.from(message.data)
        if (nudge != null) {
            nudges.onNudge(nudge)
            return
        }
        // A true result means the live-invite coordinator consumed the push, and nothing further
        // handles it.
        if (liveInvites.onPush(message.data)) return
        val liveEvent = LiveNoteEvent.from(message.data)
        if (liveEvent != null) {
            when (liveEvent) {
                is LiveNoteEvent.Started -> liveNotes.started(liveEvent.note)
                is LiveNoteEvent.Ended -> liveNotes.end(liveEvent.conversationId, liveEvent.noteId)
            }
            return
        }
        val accepted = InvitationAcceptedEvent.from(message.data)
        if (accepted != null) {
            invitationNotifications.show(accepted)
            pushScope.launch {
                // The accepted invite created a conversation and relationship
                // server-side; pull them into local state.
                runCatching { invitations.relationships() }
                // Each call has its own runCatching, so a failed relationships pull does not skip
                // the conversations refresh.
                runCatching { conversations.conversations() }
            }
            // Publish runs right after the launch and does not wait for the refresh, so listeners
            // may read local state before it lands.
            socialUpdates.publish()
            return
        }
        val proposed = PartnerProposedEvent.from(message.data)
        if (proposed != null) {
            partnerNotifications.show(proposed)
            pushScope.launch {
                // Flag the pending proposal for the Partner screen.
                runCatching { attention.setPendingPartnerProposal(true) }
            }
            socialUpdates.publish()
            return
        }
        val partnerAccepted = PartnerAcceptedEvent.from(message.data)
        if (partnerAccepted != null) {
            partnerNotifications.show(partnerAccepted)
            pushScope.launch {
                runCatching { invitations.relationships() }
            }
            socialUpdates.publish()
            return
        }
        val groupEvent = GroupChangedEvent.from(message.data)
        if (groupEvent != null) {
            // A muted conversation still syncs but posts no notification.
            if (!muted(groupEvent.conversationId)) groupNotifications.show(groupEvent)
            pushScope.launch {
                // Keep the conversations list in step with the group's new
                // membership/identity.
                runCatching { conversations.conversations() }
            }
            return
        }
        // A GROUP_ACCESS_REVOKED push: show the "you were removed" notification,
        // schedule the local wipe, and mark the conversation inaccessible now.
        val revokedEvent = GroupAccessRevokedEvent.from(message.data)
        if (revokedEvent != null) {
            groupNotifications.showAccessRevoked(revokedEvent)
            groupAccessRevoked.schedule(revokedEvent.conversationId)
            pushScope.launch {
                // Marking the conversation inaccessible locally takes effect right away, while the
                // scheduled wipe runs later. The list refresh is guarded separately, so it runs
                // even if marking fails.
                runCatching { conversations.markInaccessible(revokedEvent.conversationId) }
                runCatching { conversations.conversations() }
            }
            socialUpdates.publish()
            return
        }
        // A RELATIONSHIP_REMOVED push: drop the local conversation data for the
        // removed relationship and nudge open screens to refresh.
        val removedEvent = RelationshipRemovedEvent.from(message.data)
        if (removedEvent != null) {
            pushScope.launch {
                runCatching {
                    conversationRemoval.forget(
                        removedEvent.removedConversationId,
                        removedEvent.peerUserId,
                    )
                }
            }
            socialUpdates.publish()
            return
        }
        // A PROFILE_CHANGED push: schedule a profile re-pull for that user and
        // nudge open screens.
        val profileEvent = ProfileChangedEvent.from(message.data)
        if (profileEvent != null) {
            profileRefresh.refresh(profileEvent.userId)
            socialUpdates.publish()
            return
        }
        // A payload that no parser recognises is dropped with no notification and no sync.
        val event = NoteEvent.from(message.data) ?: return

        // A deleted note: publish the update, schedule the sync, then evict the
        // note locally and refresh the conversation's note list and widget on
        // pushScope.
        if (event.eventType == "NOTE_DELETED") {
            noteUpdates.publish(event.toNoteUpdate())
            pushSync.schedule(event)
            // The widget is refreshed once immediately and again after the eviction and note
            // reload finish, so it picks up the post-delete list.
            if (event.conversationId.isNotBlank()) widgetRefresh.refresh(event.conversationId)
            pushScope.launch {
                notes.forget(event.noteId)
                if (event.conversationId.isNotBlank()) {
                    notes.notes(event.conversationId)
                    widgetRefresh.refresh(event.conversationId)
                }
            }
            return
        }
        if (event.eventType == "REVISION_REMOVED") {
            // Evict the removed revision's local copy before publishing the update.
            runBlocking { if (event.revisionId.isNotBlank()) notes.forgetRevision(event.revisionId) }
            noteUpdates.publish(event.toNoteUpdate())
            pushSync.schedule(event)
            // Sync now, bounded to 8 seconds so the handler never hangs.
            runBlocking {
                // On timeout the eager sync is cancelled and the null result is ignored. The
                // background sync was already enqueued just above.
                withTimeoutOrNull(8_000L) { syncForPush(event) }
            }
            if (event.conversationId.isNotBlank()) widgetRefresh.refresh(event.conversationId)
            return
        }

        // Notify ONLY when the app is not foregrounded; in the foreground the open
        // list is refreshed live via the bus instead of posting a notification.
        val foreground = ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        // Only RESUMED counts as foreground, so a started but not resumed app gets a notification.
        // In the foreground the update is always published, whatever the mute state.
        if (foreground) {
            noteUpdates.publish(event.toNoteUpdate())
        } else if (!muted(event.conversationId)) {
            // A muted conversation stays silent on a background push.
            noteNotifications.show(event)
        }
        // Enqueue the background sync for this delivery.
        pushSync.schedule(event)

        // Refresh this conversation's widget with the pushed change.
        val revisionChange = pushedChange(event.noteId, event.eventType)
        // A blank conversationId skips the widget refresh, but the sync below still runs.
        if (event.conversationId.isNotBlank()) widgetRefresh.refresh(event.conversationId, revisionChange)

        // Run the sync for this delivery now, bounded to 8 seconds.
        runBlocking {
            // This blocks the service thread for at most 8 000 ms. A timeout leaves the remaining
            // steps of syncForPush undone.
            withTimeoutOrNull(8_000L) { syncForPush(event) }
        }
    }

    /**
     * The eager sync for one delivery: refresh the conversations for the note,
     * refresh the conversation's notes, reconstruct the note, fetch its current
     * revision's composite, and refresh the widget.
     */
    private suspend fun syncForPush(event: NoteEvent) {
        // Steps run in order, so the conversations are refreshed before the notes are loaded and
        // the widget is rendered last from that state.
        refreshConversationsForNote(event, conversations)
        if (event.conversationId.isNotBlank()) {
            notes.notes(event.conversationId)
        }
        if (event.noteId.isNotBlank()) {
            val content = notes.reconstruct(event.noteId)
            if (content is AppResult.Success) {
                // A failed reconstruct or a null currentRevisionId skips the composite fetch, but
                // the widget refresh below still runs.
                content.value.note.currentRevisionId?.let { notes.composite(event.noteId, it) }
            }
        }
        if (event.conversationId.isNotBlank()) {
            widgetRefresh.refreshNow(event.conversationId, pushedChange(event.noteId, event.eventType))
        }
    }

    override fun onDestroy() {
        // In-flight pushScope work is cancelled before the service tears down.
        pushScope.cancel()
        super.onDestroy()
    }
}
