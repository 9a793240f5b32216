package app.pritanix.data.live

import app.pritanix.domain.live.LiveInviteAnswerBus
import app.pritanix.domain.live.LiveInviteAnswerListener
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The in-process [LiveInviteAnswerBus]: a single-slot [AtomicReference] to the current listener. An
 * event that arrives while no listener is registered is dropped.
 */
@Singleton
class InMemoryLiveInviteAnswerBus @Inject constructor() : LiveInviteAnswerBus {

    private val listener = AtomicReference<LiveInviteAnswerListener?>(null)

    /**
     * Replaces any earlier listener, which then gets nothing. `.let { }` makes the result Unit.
     */
    override fun register(listener: LiveInviteAnswerListener) = this.listener.set(listener).let { }

    override fun unregister(listener: LiveInviteAnswerListener) {
        // compareAndSet lets a stale listener unregister without clearing a newer one.
        this.listener.compareAndSet(listener, null)
    }

    override fun onAnswerAvailable(inviteId: String) {
        // The listener runs on the caller's thread.
        listener.get()?.onAnswerAvailable(inviteId)
    }
}
