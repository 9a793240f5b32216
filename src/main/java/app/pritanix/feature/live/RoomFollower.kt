/*
 * Handles each room event as it arrives and shares state with the loop through the flag, the refs
 * and the members list. Presence marks the room open and resets the backoff. Arrivals and
 * departures wake the loop, and a close is stored for the loop to read.
 */
package app.pritanix.feature.live

import app.pritanix.domain.live.LiveMember
import app.pritanix.domain.live.RoomEvent
import app.pritanix.domain.live.Signal
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/** Relay the room's events into the loop: signals and lifecycle feed [receive], [members], and the wake. */
internal class RoomFollower(
    private val open: AtomicBoolean,
    private val backoff: Ref.LongRef,
    private val controller: LiveSessionController,
    private val receive: suspend (Signal) -> Unit,
    private val members: AtomicReference<List<LiveMember>>,
    private val closed: Ref.ObjectRef<RoomEvent.Closed?>,
) : FlowCollector<RoomEvent> {
    override suspend fun emit(value: RoomEvent) {
        when (value) {
            is RoomEvent.Present -> {
                open.set(true)
                // Backoff returns to its starting value of 500 once the room is reachable.
                backoff.element = 500L
                controller.log("room open, ${value.deviceIds.size} already listening")
            }

            is RoomEvent.Received -> receive(value.signal)
            is RoomEvent.Arrived -> {
                // Drops any earlier entry with the same device id, so a device that arrives twice
                // is listed once, at the end.
                members.updateAndGet { known ->
                    known.filter { it.deviceId != value.member.deviceId } + value.member
                }
                controller.log("${value.member.deviceId.take(8)} arrived in the room")
                // trySend never suspends. If the channel can't take the value, the wake is dropped
                // and event handling is not blocked.
                controller.wake.trySend(Unit)
            }

            is RoomEvent.Left -> {
                controller.log("${value.deviceId.take(8)} left the room${if (value.clean) "" else " (connection lost)"}")
                controller.wake.trySend(Unit)
            }

            is RoomEvent.Refused -> {
                controller.log("room refused a signal to ${value.toDeviceId?.take(8)}: ${value.code}")
            }

            is RoomEvent.Closed -> {
                closed.element = value
            }
        }
    }
}
