package app.pritanix.feature.live

import app.pritanix.domain.live.LiveInviteAnswerListener
import app.pritanix.domain.live.LiveSession
import app.pritanix.domain.live.PeerChallenge
import app.pritanix.domain.live.SignalNudgeListener
import app.pritanix.feature.live.wire.AuthChallengeDto
import app.pritanix.feature.live.wire.RoomCommittedDto
import app.pritanix.feature.live.wire.RoomInviteDto
import app.pritanix.feature.live.wire.RoomJoinDto
import app.pritanix.feature.live.wire.RoomLeaveDto
import app.pritanix.feature.live.wire.SessionHelloDto
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Drives peer links for a live session: authentication challenges, heartbeats, goodbyes and room
 * membership. Room invites and joins are tied to the note on screen.
 */
@Singleton
class LiveSessionController : SignalNudgeListener, LiveInviteAnswerListener {
    internal var current: Current? = null
    private var sequence = 0L
    /**
     * The note id this device is currently viewing. A room invite is only sent,
     * and only accepted, for the note that is on screen.
     */
    @Volatile private var viewingNoteId: String = ""
    /**
     * Compared with viewingNoteId before joining an invited room. A blank value never matches a
     * viewed note.
     */
    @Volatile private var sessionNoteId: String = ""
    internal val _diagnostics = MutableStateFlow(LiveDiagnostics())
    internal val links = ConcurrentHashMap<String, PeerLink>()

    internal val offered = ConcurrentHashMap.newKeySet<String>()
    /**
     * Peer devices that we received a "goodbye" from, with the goodbye time, per session.
     */
    private val goodbyes = ConcurrentHashMap<String, ConcurrentHashMap<String, Long>>()
    private val roomMembers = ConcurrentHashMap<String, MutableSet<String>>()
    private val roomInvites = ConcurrentHashMap.newKeySet<String>()

    private val random = SecureRandom()
    internal val sessionScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Discards a link so it is set up from scratch. */
    private fun rebuildFromScratch(link: PeerLink) {
        log("closing" + (if (link.invite != null) " the invitation's" else "") + " link to ${link.peer.deviceId.take(8)}: rebuilding")
        link.heartbeat?.cancel()
        // Removes the entry only while it still maps to this exact link, so a newer link to the
        // same device stays in place.
        links.remove(link.peer.deviceId, link)
        link.connection.close()
        editCanvas { canvas -> canvas.forget(link.peer.deviceId) }
        offered.remove(link.peer.deviceId)
        // Refreshed after the removal, so the counts exclude this link.
        _diagnostics.update {
            it.copy(
                connectedPeers = links.size,
                peers = proven(),
                peerIdentities = provenIdentities(),
            )
        }
    }

    internal fun hello(
        link: PeerLink,
        session: LiveSession,
        localDeviceId: String,
        localUserId: String,
    ) {
        link.connection.send(
            LiveProtocol.encode(
                envelope(session, localDeviceId, localUserId).copy(
                    hello = SessionHelloDto(listOf(2)),
                ),
            ),
        )
    }

    internal fun challenge(
        link: PeerLink,
        session: LiveSession,
        localDeviceId: String,
        localUserId: String,
    ) {
        // A fresh 32-byte nonce per challenge. The challenge expires 60_000 ms (one minute) after
        // it is made.
        val nonce = ByteArray(32).also(random::nextBytes)
        val challenge =
            PeerChallenge(
                sessionId = session.sessionId,
                fromDeviceId = localDeviceId,
                toDeviceId = link.peer.deviceId,
                nonce = nonce,
                expiresAtMillis = System.currentTimeMillis() + 60_000,
            )
        // Stored on the link before the frame is sent, so the challenge is already recorded when
        // the frame goes out.
        link.outstanding = challenge
        link.challengedAtMillis = System.currentTimeMillis()
        val frame = LiveProtocol.encode(envelope(session, localDeviceId, localUserId).copy(authChallenge = AuthChallengeDto(nonce, challenge.expiresAtMillis)))
        link.connection.send(frame)
        log("challenged ${link.peer.deviceId.take(8)}")
        // Follows up on this challenge in the background.
        sessionScope.launch { challengeWatch(link, challenge, this@LiveSessionController, frame) }
    }

    private fun startHeartbeat(scope: CoroutineScope, link: PeerLink, session: LiveSession, localDeviceId: String, localUserId: String) {
        // Resets lastSeenMillis so the new watch counts from now. Cancelling the old job keeps at
        // most one heartbeat per link.
        link.lastSeenMillis = System.currentTimeMillis()
        link.heartbeat?.cancel()
        link.heartbeat = scope.launch { heartbeatWatch(link, this@LiveSessionController, session, localDeviceId, localUserId) }
    }

    /** Returns whether [deviceId] said goodbye in [sessionId]. */
    internal fun saidGoodbyeIn(sessionId: String, deviceId: String): Boolean = goodbyes[sessionId]?.containsKey(deviceId) == true

    /**
     * True only for a goodbye strictly later than createdAt. An equal time does not count.
     */
    private fun saidGoodbyeAfter(sessionId: String, deviceId: String, createdAt: Long): Boolean = goodbyes[sessionId]?.get(deviceId)?.let { it > createdAt } == true

    /**
     * "reset" and "restart-ice" payloads are not plain goodbyes.
     */
    private fun isPlainGoodbye(payload: String): Boolean = payload != "reset" && payload != "restart-ice"

    private fun rememberGoodbye(sessionId: String, deviceId: String, at: Long) {
        // Only the current session's goodbyes are kept. Entries for every other session are
        // dropped.
        goodbyes.keys.removeIf { it != sessionId }
        // Keeps the latest goodbye time, so an older goodbye arriving late cannot lower it.
        goodbyes.computeIfAbsent(sessionId) { ConcurrentHashMap() }.merge(deviceId, at, Math::max)
    }

    /** Clears [deviceId]'s goodbye in [sessionId]. */
    private fun forgetGoodbye(sessionId: String, deviceId: String) {
        goodbyes[sessionId]?.remove(deviceId)
    }

    /**
     * Tells [link] which room this drawing belongs to, once per (session, peer, room).
     */
    private fun announceRoom(
        link: PeerLink,
        session: LiveSession,
        localDeviceId: String,
        localUserId: String,
    ) {
        val roomId = getRoomId().takeIf(String::isNotBlank) ?: return
        // Only for a session tied to a note, and only while that note is on screen.
        if (session.noteId.isNullOrBlank() || viewingNoteId != session.noteId) return
        // The key is session:peer:room. add returns false once sent, so each triple is invited at
        // most once.
        if (!roomInvites.add("${session.sessionId}:${link.peer.deviceId}:$roomId")) return
        link.connection.send(
            LiveProtocol.encode(
                envelope(session, localDeviceId, localUserId).copy(roomInvite = RoomInviteDto(roomId)),
            ),
        )
        log("told ${link.peer.deviceId.take(8)} this drawing is room ${roomId.take(8)}")
    }

    /**
     * Peer said its canvas is in [invitedRoom]. Joins only when that is this device's
     * room and this device is viewing the session's note.
     */
    private suspend fun onRoomInvite(link: PeerLink, invitedRoom: String, session: LiveSession, localDeviceId: String, localUserId: String) {
        if (invitedRoom.isBlank()) return
        if (invitedRoom != getRoomId()) {
            log("${link.peer.deviceId.take(8)} invited this device to another room")
            return
        }
        // Read once, because the volatile field can change between the blank check and the
        // comparison.
        val sessionNote = viewingNoteId
        if (sessionNote.isBlank() || sessionNote != sessionNoteId) {
            log("not on this drawing's canvas; not joining room ${invitedRoom.take(8)}")
            return
        }
        // The peer is recorded as a room member before this device's join is sent back.
        onRoomJoin(link, invitedRoom)
        link.connection.send(
            LiveProtocol.encode(
                envelope(session, localDeviceId, localUserId).copy(roomJoin = RoomJoinDto(invitedRoom, sequence)),
            ),
        )
    }

    private fun onRoomJoin(link: PeerLink, room: String) {
        if (room.isBlank()) return
        val members = roomMembers.computeIfAbsent(room) { ConcurrentHashMap.newKeySet() }
        // Logs only the first join of a device. Room peers are published on every call.
        if (members.add(link.peer.deviceId)) log("peer ${link.peer.deviceId.take(8)} is in room ${room.take(8)}")
        publishRoomPeers()
        // Only a join to this drawing's own room touches the canvas.
        if (room == getRoomId()) {
            editCanvas { canvas -> canvas.reclaim(link.peer.deviceId) }
        }
    }

    private fun onRoomLeave(
        link: PeerLink,
        leftRoom: String,
        keepsWork: Boolean = false,
    ) {
        if (leftRoom.isBlank()) return
        roomMembers[leftRoom]?.remove(link.peer.deviceId)
        publishRoomPeers()
        log("peer ${link.peer.deviceId.take(8)} left room ${leftRoom.take(8)}")
        if (leftRoom == getRoomId()) {
            // With keepsWork the peer's canvas work is handed over. Otherwise it is forgotten.
            if (keepsWork) editCanvas { it.handOver(link.peer.deviceId) } else editCanvas { canvas -> canvas.forget(link.peer.deviceId) }
        }
    }

    /**
     * Leaves this device's room: tells every authenticated peer, passing on
     * [keepsWork], and forgets the invites sent for that room.
     */
    private fun leaveRoom(
        session: LiveSession,
        localDeviceId: String,
        localUserId: String,
        keepsWork: Boolean = false,
    ) {
        val roomId = getRoomId().takeIf(String::isNotBlank) ?: return
        // Only authenticated links are told about the leave.
        links.values.filter { it.authenticated }.forEach { link ->
            link.connection.send(
                LiveProtocol.encode(
                    envelope(session, localDeviceId, localUserId).copy(roomLeave = RoomLeaveDto(roomId, keepsWork)),
                ),
            )
        }
        // Clears every session and peer invite for this room, so re-entering it announces the room
        // again.
        roomInvites.removeIf { it.endsWith(":$roomId") }
        log("left room ${roomId.take(8)}")
    }

    /**
     * The local room mark ids were posted: tells every authenticated room member.
     */
    fun committed(markIds: Set<String>) {
        // Nothing is sent without a room, with no marks, or with no current session.
        val roomId = getRoomId().takeIf(String::isNotBlank) ?: return
        if (markIds.isEmpty()) return
        val current = current ?: return
        // An unknown room gives no members, so no link is told.
        val roomPeerIds = roomMembers[roomId].orEmpty()
        links.values
            .filter { it.authenticated && it.peer.deviceId in roomPeerIds }
            .forEach { link ->
                link.connection.send(
                    LiveProtocol.encode(
                        envelope(current.session, current.deviceId, current.userId)
                            .copy(roomCommitted = RoomCommittedDto(roomId, markIds.toList())),
                    ),
                )
            }
        log("told room ${roomId.take(8)} that ${markIds.size} marks were posted")
    }

    /** Closes and forgets a link; stops the session once no link is left, unless [keepSession]. */
    private fun drop(
        link: PeerLink,
        keepSession: Boolean = false,
    ) {
        log("closing" + (if (link.invite != null) " the invitation's" else "") + " link to ${link.peer.deviceId.take(8)}: dropped")
        link.heartbeat?.cancel()
        // Removal is by device id alone, unlike rebuildFromScratch, and closes whatever connection
        // was stored under it.
        links.remove(link.peer.deviceId)?.connection?.close()
        // The device is dropped from every room, not only this device's own room.
        roomMembers.values.forEach { it.remove(link.peer.deviceId) }
        publishRoomPeers()
        editCanvas { canvas -> canvas.forget(link.peer.deviceId) }
        _diagnostics.update {
            it.copy(
                connectedPeers = links.size,
                peers = proven(),
                peerIdentities = provenIdentities(),
            )
        }
        if (links.isEmpty() && !keepSession) stop()
    }

}
