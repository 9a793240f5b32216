package app.pritanix.feature.live

import app.pritanix.domain.error.AppResult
import app.pritanix.domain.live.IceConfiguration
import app.pritanix.domain.live.LiveFailure
import app.pritanix.domain.live.LiveMember
import app.pritanix.domain.live.LiveSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

/**
 * The sync loop: polls the session's signals and members from the resume cursor,
 * applies each new signal once and dials peers as they show up in the room.
 */
internal suspend fun CoroutineScope.syncSession(
    c: LiveSessionController,
    scope: CoroutineScope,
    session: LiveSession,
    localDeviceId: String,
    localUserId: String,
    ice: IceConfiguration,
    relayOnly: Boolean,
) {
    // Resume cursor, started from the server's clock. Signals delivered again are
    // dropped by `message_id` in [take].
    val cursor = kotlin.jvm.internal.Ref.LongRef().apply {
        element = signalCursorStart(session.serverTimeMillis)
    }
    val applied = java.util.LinkedHashSet<String>()
    var peerDeadline = System.currentTimeMillis() + 60_000L
    val peerSeen = java.util.concurrent.atomic.AtomicBoolean(
        session.members.any { it.deviceId != localDeviceId },
    )
    // Handed to the peer watcher; starts false for each session.
    val invited = java.util.concurrent.atomic.AtomicBoolean(false)
    // Serialises signal application here and in the room watcher, keeping
    // `cursor`/`applied` consistent.
    val applyLock = kotlinx.coroutines.sync.Mutex()
    // Latest known members, shared with the room watcher.
    val knownMembers = java.util.concurrent.atomic.AtomicReference(session.members)
    // Room watcher, launched alongside the sync loop; it reports through `realtimeUp`.
    val realtimeUp = java.util.concurrent.atomic.AtomicBoolean(false)
    scope.launch {
        syncRoomFollow(c, session, realtimeUp, knownMembers, applyLock, cursor, applied,
            scope, localDeviceId, localUserId, ice, relayOnly)
    }

    // Members already present when we joined.
    val presentAtJoin = session.members.map { it.deviceId }.filter { it != localDeviceId }.toSet()

    // Peers already in the room: offer to each once, unless we are already linked to
    // them or they said goodbye in this session.
    for (m in session.members) {
        if (m.deviceId == localDeviceId || c.saidGoodbyeIn(session.sessionId, m.deviceId)) continue
        if (c.links.containsKey(m.deviceId)) { c.offered.add(m.deviceId); continue }
        // `add` is false when the id is already there, so each device gets at most one offer.
        if (c.offered.add(m.deviceId)) {
            c.log("offering to ${m.deviceId.take(8)}, who was here first")
            scope.launch { offerToMember(c, scope, m, session, localDeviceId, localUserId, ice, relayOnly) }
        }
    }
    // Peer watcher, on the controller's session scope.
    c.sessionScope.launch {
        watchPeers(c, peerSeen, invited, session, localDeviceId, localUserId, ice, relayOnly)
    }

    while (isActive) {
        // Asks from one before the cursor so signals sharing the newest seen `createdAt` are
        // fetched again, and `applied` drops the repeats; at zero it stays at zero.
        when (val synced = c.signaling.sync(session.sessionId, (cursor.element - 1).coerceAtLeast(0))) {
            is AppResult.Success -> {
                // A success without a session means there is nothing left to follow.
                val value = synced.value ?: return c.endSession("session gone")
                // Stored before the signals are applied so the room watcher sees the members from
                // this response.
                knownMembers.set(value.session.members)
                for (sig in value.signals) {
                    take(applyLock, cursor, applied, c, scope, session, localDeviceId,
                        localUserId, ice, relayOnly, sig, value.session.members,
                        fromSync = true)
                }
                // The session may have ended during the sync: don't dial peers against it.
                if (c.current == null) return
                for (m in value.session.members) {
                    if (m.deviceId != localDeviceId) {
                        // Switches to CONNECTING only on the first peer; if a peer was present at
                        // join, `peerSeen` starts true and this never fires.
                        if (peerSeen.compareAndSet(false, true)) {
                            c._diagnostics.update { it.copy(state = ConnectionState.CONNECTING) }
                        }
                        // They left this session; don't dial them again.
                        if (c.saidGoodbyeIn(session.sessionId, m.deviceId)) {
                            c.log("not offering to ${m.deviceId.take(8)}: they left this window")
                            continue
                        }
                        // Marking a linked peer as offered stops any later pass from dialling it
                        // again.
                        if (c.links.containsKey(m.deviceId)) { c.offered.add(m.deviceId); continue }
                        // Offer directly to those present at join; for later arrivals only
                        // the side with the lower device id offers.
                        if (c.offered.add(m.deviceId)) {
                            if (m.deviceId in presentAtJoin) {
                                c.offerTo(scope, m, session, localDeviceId, localUserId, ice, relayOnly)
                            } else if (localDeviceId < m.deviceId) {
                                scope.launch { offerLater(c, m, session, scope, localDeviceId, localUserId, ice, relayOnly) }
                            }
                        }
                    }
                }
            }
            is AppResult.Failure -> {
                // The session is gone server-side; retrying cannot help.
                if (with(c) { synced.error.gone() }) {
                    c.log("session sync stopped: ${synced.error}")
                    c.endSession("session gone")
                    return
                }
                // Falls through to the deadline check and the wait, so a failing sync still counts
                // toward the 60 s limit.
                c.log("session sync retrying: ${synced.error}")
            }
        }

        if (!peerSeen.get() && System.currentTimeMillis() >= peerDeadline) {
            c.log("no peer joined within 60s")
            c._diagnostics.update {
                it.copy(state = ConnectionState.FAILED, failure = LiveFailure.PEER_NEVER_JOINED)
            }
            c.retryEnsureSoon()
            return
        }

        // False with no links, so the loop keeps polling rather than blocking on `wake`.
        val everything = c.links.isNotEmpty() && c.links.values.all { it.authenticated }
        val someHandshaking = c.links.values.any { !it.authenticated }

        if (everything) {
            // Every link is authenticated: sleep until something wakes the loop.
            c.wake.receive()
            continue
        }
        // Without realtime, the handshake is followed by polling instead.
        if (someHandshaking && realtimeUp.get()) {
            // Wait at most 5 s for the handshake, then poll again.
            kotlinx.coroutines.withTimeoutOrNull(5_000L) { waitForHandshake(c) }
            continue
        }
        // Wait for the next poll or a wake.
        c.waitOrWake(!someHandshaking)
    }
}

/**
 * Applies [sig] once per `message_id`, holding [applyLock]. With [fromSync] it also
 * advances the resume cursor. [applied] keeps only the latest 256 ids.
 */
internal suspend fun take(
    applyLock: kotlinx.coroutines.sync.Mutex,
    cursor: kotlin.jvm.internal.Ref.LongRef,
    applied: java.util.LinkedHashSet<String>,
    c: LiveSessionController,
    scope: CoroutineScope,
    session: LiveSession,
    localDeviceId: String,
    localUserId: String,
    ice: IceConfiguration,
    relayOnly: Boolean,
    sig: app.pritanix.domain.live.Signal,
    members: List<LiveMember>,
    fromSync: Boolean,
) {
    applyLock.withLock {
        // Runs even for a repeated id, and `maxOf` keeps the cursor from moving back. Signals
        // taken without `fromSync` leave it alone, so the next poll still covers them.
        if (fromSync) cursor.element = maxOf(cursor.element, sig.createdAt)
        if (applied.add(sig.messageId)) {
            // `LinkedHashSet` keeps insertion order, so `first()` is the oldest id; once evicted,
            // a redelivered signal with that id would be applied again.
            if (applied.size > 256) applied.remove(applied.first())
            c.apply(scope, sig, session, localDeviceId, localUserId, ice, relayOnly, members)
        }
    }
}

/** Where the resume cursor starts: a minute before the server's clock, so signals posted just before joining are read. */
private fun signalCursorStart(serverTimeMillis: Long): Long = (serverTimeMillis - 60_000L).coerceAtLeast(0L)

/**
 * Watches for a peer: when nobody has shown up in the session a few seconds after joining, one
 * peer is invited to draw ([invited] keeps it to one invitation per session).
 */
private suspend fun watchPeers(
    c: LiveSessionController,
    peerSeen: java.util.concurrent.atomic.AtomicBoolean,
    invited: java.util.concurrent.atomic.AtomicBoolean,
    session: LiveSession,
    localDeviceId: String,
    localUserId: String,
    ice: IceConfiguration,
    relayOnly: Boolean,
) {
    kotlinx.coroutines.delay(3_000L)
    if (peerSeen.get() || c.current?.session?.sessionId != session.sessionId) return
    if (invited.compareAndSet(false, true)) c.invitePeerToDraw(session, localDeviceId, localUserId, ice, relayOnly)
}

/** Offers to [member], who arrived after us, once a moment has passed without their own offer. */
private suspend fun offerLater(
    c: LiveSessionController,
    member: LiveMember,
    session: LiveSession,
    scope: CoroutineScope,
    localDeviceId: String,
    localUserId: String,
    ice: IceConfiguration,
    relayOnly: Boolean,
) {
    kotlinx.coroutines.delay(1_000L)
    if (!c.links.containsKey(member.deviceId)) c.offerTo(scope, member, session, localDeviceId, localUserId, ice, relayOnly)
}

/** Suspends until no link is still handshaking. */
private suspend fun waitForHandshake(c: LiveSessionController) {
    while (c.links.values.any { !it.authenticated }) kotlinx.coroutines.delay(50L)
}
