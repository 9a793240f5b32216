package app.pritanix.feature.live

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Reacts to the app entering or leaving the front. Leaving it with open links ends the connection,
 * unless the step-out grace is still running; then the check is repeated once the grace runs out.
 */
internal class StepOutCollector(
    private val controller: LiveSessionController,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Cancel any pending recheck first, so only the latest front state acts.
        controller.stepOutWatch?.cancel()
        if (value) {
            // Coming back ends any grace window; the deadline must be set again for the next exit.
            controller.steppedOutUntil = 0L
            return
        }
        // Leaving the front drops the spare link.
        controller.dropSpare()
        if (controller.links.isEmpty()) return
        val remaining = stepOutRemaining(System.currentTimeMillis(), controller.steppedOutUntil)
        // Within the step-out grace, keep the connection and check again once the grace is over.
        if (remaining > 0L) {
            controller.log("the app stepped out for a picker; keeping the connection")
            controller.stepOutWatch =
                controller.sessionScope.launch {
                    delay(remaining)
                    // The app may have come back, or the links closed, during the wait, so both
                    // are checked again.
                    if (!controller.foreground.isForeground && controller.links.isNotEmpty()) {
                        controller.log("the app left the front; ending the connection")
                        controller.stop()
                    }
                }
            return
        }
        controller.log("the app left the front; ending the connection")
        controller.stop()
    }
}
