package app.pritanix.data.push

import app.pritanix.domain.error.AppResult
import app.pritanix.domain.live.LiveInviteAnswerBus
import app.pritanix.domain.live.LiveInviteBootstrap
import app.pritanix.domain.live.LiveInviteInbox
import app.pritanix.domain.live.LiveInviteRepository
import app.pritanix.domain.live.PendingLiveInvite
import app.pritanix.domain.push.AppForeground
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest

/**
 * Single funnel for incoming live-invite pushes, upstream of the [LiveInviteInbox], the
 * notification tray and the answer bus.
 */
@Singleton
class LiveInviteCoordinator @Inject constructor(
    private val inbox: LiveInviteInbox,
    private val notifications: LiveInviteSurface,
    private val repository: LiveInviteRepository,
    private val foreground: AppForeground,
    private val answers: LiveInviteAnswerBus,
) {
    // Lives as long as the singleton; runs the expiry timer.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Ids of the invites already posted to the tray. */
    private val trayOwned = MutableStateFlow<Set<String>>(emptySet())

    /** Whether the drawing screen is showing; no invites are posted to the tray meanwhile. */
    private val drawing = MutableStateFlow(false)

    val pending: StateFlow<List<PendingLiveInvite>> = inbox.pending

    init {
        // Expires the inbox when its soonest invite runs out; restarted whenever the pending list
        // changes.
        scope.launch {
            // collectLatest cancels the running delay whenever the list changes, so the timer
            // always targets the current soonest expiry. An empty list starts no timer.
            inbox.pending.collectLatest { invites ->
                val soonest = invites.minOfOrNull { it.expiresAtMillis } ?: return@collectLatest
                // An expiry already past waits 1 ms instead of a zero or negative delay. An expiry
                // 5000 ms ahead waits 5000.
                delay((soonest - System.currentTimeMillis()).coerceAtLeast(1L))
                inbox.expire()
            }
        }
    }

    /**
     * A push arrived.
     *
     * Returns whether this funnel recognised the payload.
     */
    fun onPush(data: Map<String, String>): Boolean {
        val push = LiveInvitePush.from(data) ?: return false
        println("NibiLivePush: ${push::class.simpleName} foreground=${foreground.isForeground}")
        when (push) {
            is LiveInvitePush.Asked -> {
                // The inbox did not take the invite, so there is nothing to post.
                if (!inbox.onInvite(push.invite)) return true
                // Held in the inbox and posted once drawing ends.
                if (!drawing.value) present(push.invite)
            }
            is LiveInvitePush.Withdrawn -> forget(push.inviteId)
            is LiveInvitePush.Answered -> answers.onAnswerAvailable(push.inviteId)
        }
        // Recognised pushes return true even when the inbox rejected the invite.
        return true
    }

    /**
     * Reports whether the drawing screen is showing. On leaving it, every pending invite not yet in
     * the tray is posted.
     */
    fun setDrawing(inDrawing: Boolean) {
        // Set first, so a push arriving while drawing is held rather than posted.
        drawing.value = inDrawing
        if (inDrawing) return
        val held = inbox.pending.value.filterNot { it.inviteId in trayOwned.value }
        held.forEach(::present)
    }

    private fun present(invite: PendingLiveInvite) {
        // Stops a second post of the same invite, for example when setDrawing(false) is called
        // twice.
        if (invite.inviteId in trayOwned.value) return
        trayOwned.value += invite.inviteId
        notifications.show(invite)
    }

    /** Fetches the bootstrap for an invite, then forgets the invite whatever the outcome. */
    suspend fun resolve(inviteId: String): AppResult<LiveInviteBootstrap> {
        val bootstrap = repository.bootstrap(inviteId)
        // Runs even when the fetch failed, so the invite leaves the inbox and the tray either way.
        forget(inviteId)
        return bootstrap
    }

    fun dismiss(inviteId: String) = forget(inviteId)

    /**
     * Clears the inbox, the tray record and the shown notification together. Withdrawal, dismissal
     * and resolve all end here.
     */
    private fun forget(inviteId: String) {
        inbox.forget(inviteId)
        trayOwned.value -= inviteId
        notifications.remove(inviteId)
    }
}
