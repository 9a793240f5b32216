package app.pritanix.data.live

import app.pritanix.domain.live.SignalNudge
import app.pritanix.domain.live.SignalNudgeBus
import app.pritanix.domain.live.SignalNudgeListener
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The in-process [SignalNudgeBus]: a single-slot [AtomicReference] to the current listener. A nudge
 * that arrives while no listener is registered is dropped.
 */
@Singleton
class InMemorySignalNudgeBus @Inject constructor() : SignalNudgeBus {

    private val listener = AtomicReference<SignalNudgeListener?>(null)

    /**
     * Only one listener is held, so a second registration replaces the first. `.let { }` makes the
     * result Unit.
     */
    override fun register(listener: SignalNudgeListener) = this.listener.set(listener).let { }

    override fun unregister(listener: SignalNudgeListener) {
        // Clears only if this listener is still the registered one.
        this.listener.compareAndSet(listener, null)
    }

    override fun onNudge(nudge: SignalNudge) {
        listener.get()?.onNudge(nudge)
    }
}
