package app.pritanix.domain.live

import app.pritanix.domain.drawing.Mark
import app.pritanix.domain.drawing.Sticker
import app.pritanix.domain.drawing.Stroke

/**
 * What is on the wall, assembled across everyone who drew on it.
 *
 * Each device stays the **sole writer of its own strokes** here. [apply] takes a [PeerIdentity] as
 * the carrier and never touches any other peer's entry, so a misbehaving device can corrupt only
 * its own canvas.
 */
data class SessionCanvas(val byPeer: Map<String, PeerStrokes> = emptyMap()) {

    /** Apply one stroke operation as [carrier]; ignored when [claimedSender] names someone else. */
    fun apply(carrier: PeerIdentity, claimedSender: PeerIdentity?, operation: LiveStrokeOperation): SessionCanvas {
        // The whole PeerIdentity is compared, so a claim differing from the carrier in any field
        // is dropped. A null claim is taken as the carrier itself.
        if (claimedSender != null && claimedSender != carrier) return this

        // A device's first operation starts an empty entry under its device id.
        val current = byPeer[carrier.deviceId] ?: PeerStrokes(carrier)
        // Owner and source device come from the carrier, which keeps each device the only writer
        // of its own entry.
        val next = current.strokes.apply(operation, authorUserId = carrier.userId, authorDeviceId = carrier.deviceId)

        // Any new stroke resets handedOver, so a device that draws again after handing over takes
        // its contribution back, as reclaim would.
        return copy(byPeer = byPeer + (carrier.deviceId to current.copy(strokes = next, handedOver = false)))
    }

    /**
     * Apply one sticker operation as [carrier].
     *
     * Same rules as [apply] for strokes: a mismatching [claimedSender] is refused.
     */
    fun apply(carrier: PeerIdentity, claimedSender: PeerIdentity?, operation: LiveStickerOperation): SessionCanvas {
        if (claimedSender != null && claimedSender != carrier) return this

        val current = byPeer[carrier.deviceId] ?: PeerStrokes(carrier)
        val next = current.strokes.apply(operation, authorUserId = carrier.userId, authorDeviceId = carrier.deviceId)
        // As with strokes, a new sticker operation clears handedOver.
        return copy(byPeer = byPeer + (carrier.deviceId to current.copy(strokes = next, handedOver = false)))
    }

    /**
     * Drop what [deviceId] was in the middle of.
     *
     * The peer's entry is removed when no completed marks remain; otherwise it is kept, with
     * [PeerStrokes.handedOver] left as it was.
     *
     * A no-op for an unknown device.
     */
    fun forget(deviceId: String): SessionCanvas {
        val current = byPeer[deviceId] ?: return this
        val settled = current.strokes.clearInProgress()
        // An entry with no completed marks is removed rather than kept empty.
        if (settled.completedMarks.isEmpty()) return copy(byPeer = byPeer - deviceId)

        return copy(byPeer = byPeer + (deviceId to current.copy(strokes = settled)))
    }

    /**
     * Settle what [deviceId] hands over.
     *
     * An underway stroke is dropped rather than frozen.
     */
    fun handOver(deviceId: String): SessionCanvas {
        val current = byPeer[deviceId] ?: return this
        val settled = current.strokes.clearInProgress()
        if (settled.completedMarks.isEmpty()) {
            // Nothing completed to hand over: drop the peer entirely.
            return copy(byPeer = byPeer - deviceId)
        }

        // The flag keeps this entry through forgetDeparted after the device disconnects. It also
        // moves its marks from presentMarks to handedOverMarks.
        return copy(byPeer = byPeer + (deviceId to current.copy(strokes = settled, handedOver = true)))
    }

    /** Take back what [deviceId] handed over; a no-op when nothing was handed over. */
    fun reclaim(deviceId: String): SessionCanvas {
        val current = byPeer[deviceId] ?: return this
        if (!current.handedOver) return this
        return copy(byPeer = byPeer + (deviceId to current.copy(handedOver = false)))
    }

    /**
     * Keep only the peers that are still connected.
     *
     * A contribution someone **handed over** is exempt and stays after they are gone.
     */
    fun forgetDeparted(connectedDeviceIds: Set<String>): SessionCanvas =
        copy(byPeer = byPeer.filter { (deviceId, peer) -> deviceId in connectedDeviceIds || peer.handedOver })

    /** The peers ordered by their device ids, so every list below comes out the same each time. */
    private val ordered get() = byPeer.entries.sortedBy { it.key }.map { it.value }

    /** Every in-progress stroke on the wall, peer by peer. */
    val inProgress: List<Stroke> get() = ordered.flatMap { it.strokes.inProgress }
    val completed: List<Stroke> get() = ordered.flatMap { it.strokes.completed }

    /** Every sticker on the wall, peer by peer. */
    val stickers: List<Sticker> get() = ordered.flatMap { it.strokes.stickers }

    /** All completed marks, peer by peer. */
    val completedMarks: List<Mark> get() = ordered.flatMap { it.strokes.completedMarks }

    /** Completed marks of peers that handed them over via [handOver]. */
    val handedOverMarks: List<Mark> get() = ordered.filter { it.handedOver }.flatMap { it.strokes.completedMarks }
    /**
     * The complement of handedOverMarks. Between them they hold every mark in completedMarks,
     * though not in the same overall order.
     */
    val presentMarks: List<Mark> get() = ordered.filterNot { it.handedOver }.flatMap { it.strokes.completedMarks }

    /** How many peers have a stroke underway. */
    val activePeers: Int get() = byPeer.count { it.value.strokes.inProgress.isNotEmpty() }
}
