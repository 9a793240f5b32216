package app.pritanix.feature.live

import app.pritanix.domain.drawing.StickerRepository
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.live.LiveInviteAnswerListener
import app.pritanix.domain.live.LiveSession
import app.pritanix.domain.live.PeerAuthentication
import app.pritanix.domain.live.PeerChallenge
import app.pritanix.domain.live.PeerIdentity
import app.pritanix.domain.live.PeerSigner
import app.pritanix.domain.live.SignalNudgeListener
import app.pritanix.feature.live.wire.AuthResponseDto
import app.pritanix.feature.live.wire.HeartbeatPongDto
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Singleton that handles incoming live-session frames for every peer link. All links share one
 * nonce ledger, room membership map and retry budget.
 */
@Singleton
class LiveSessionController @Inject constructor(
    private val signer: PeerSigner,
    private val stickers: StickerRepository,
) : SignalNudgeListener, LiveInviteAnswerListener {

    private var forgeSignatures = false

    @Volatile
    internal var retriesLeft = 6

    internal val _diagnostics = MutableStateFlow(LiveDiagnostics())

    private val _commits = MutableSharedFlow<RoomCommit>(extraBufferCapacity = 16)

    private val roomMembers = ConcurrentHashMap<String, MutableSet<String>>()

    private val rebuilds = ConcurrentHashMap<String, Int>()

    private val ledger = PeerAuthentication.NonceLedger()

    internal val sessionScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    internal suspend fun onFrame(
        link: PeerLink,
        bytes: ByteArray,
        session: LiveSession,
        localDeviceId: String,
        localUserId: String,
    ) {
        val peer = link.peer
        val connection = link.connection
        _diagnostics.update { it.copy(frameCount = it.frameCount + 1) }
        // Time from the channel opening to the first frame, for diagnostics.
        if (link.firstFrameAtMillis == 0L && link.channelOpenedAtMillis != 0L) {
            link.firstFrameAtMillis = System.currentTimeMillis()
            log(
                "first frame from ${link.peer.deviceId.take(8)} " +
                    "${link.firstFrameAtMillis - link.channelOpenedAtMillis}ms after the channel opened"
            )
        }
        if (link.restarted) {
            link.restarted = false
            log("link to ${link.peer.deviceId.take(8)} carrying frames again")
        }
        // Refreshed before decoding, so even undecodable frames and pongs count as signs of life
        // for the link.
        link.lastSeenMillis = System.currentTimeMillis()
        val envelope = LiveProtocol.decode(bytes)
        if (envelope == null) {
            log("undecodable frame dropped")
            return
        }
        // Frames meant for another note or room are dropped before any branch runs, including auth
        // frames.
        drawingFrameRejection(envelope, viewingNoteId, getRoomId())?.let {
            log("frame for $it dropped")
            return
        }
        // Until the link authenticates, only the control frames that unauthenticatedControlFrame
        // lets through may reach the branches below.
        if (!link.authenticated) {
            unauthenticatedControlFrame(envelope)?.let {
                log("$it before auth dropped")
                return
            }
        }
        when {
            // The first matching branch wins, so a frame that carries several payloads is handled
            // only as the earliest one listed.
            envelope.linkProbe != null -> onProbe(link, envelope.linkProbe!!, session, localDeviceId, localUserId)
            envelope.heartbeatPing != null -> {
                val ping = envelope.heartbeatPing!!
                // The pong echoes the ping's nonce so the sender can match it to its ping.
                connection.send(
                    LiveProtocol.encode(
                        envelope(session, localDeviceId, localUserId).copy(
                            heartbeatPong = HeartbeatPongDto(nonce = ping.nonce),
                        )
                    )
                )
            }
            // Nothing else to do here: lastSeenMillis was already updated above.
            envelope.heartbeatPong != null -> Unit
            envelope.hello != null -> {
                val hello = envelope.hello!!
                if (!LiveProtocol.negotiable(hello.supportedProtocolVersions)) {
                    log("peer speaks no version this build understands")
                    _diagnostics.update { it.copy(errorMessage = "peer speaks no version this build understands") }
                    drop(link)
                }
            }
            envelope.roomInvite != null -> onRoomInvite(link, envelope.roomInvite!!.roomId, session, localDeviceId, localUserId)
            envelope.roomJoin != null -> onRoomJoin(link, envelope.roomJoin!!.roomId)
            envelope.roomLeave != null -> onRoomLeave(link, envelope.roomLeave!!.roomId, envelope.roomLeave!!.keepsWork)
            envelope.roomCommitted != null -> {
                val committed = envelope.roomCommitted!!
                // A blank room id never matches, even if getRoomId() is blank too.
                if (committed.roomId.isNotBlank() && committed.roomId == getRoomId()) {
                    // tryEmit never suspends the frame loop. When 16 commits are already buffered
                    // for a slow collector, this commit is lost.
                    _commits.tryEmit(
                        RoomCommit(
                            deviceId = link.peer.deviceId,
                            userId = link.peer.userId,
                            markIds = committed.markIds.toSet(),
                        )
                    )
                    log("${link.peer.deviceId.take(8)} posted ${committed.markIds.size} marks")
                }
            }
            envelope.roomClosed != null -> {
                val closed = envelope.roomClosed!!
                // Removes only this peer from the room. The room entry itself stays in the map.
                roomMembers[closed.roomId]?.remove(link.peer.deviceId)
                publishRoomPeers()
                log("the drawing in room ${closed.roomId.take(8)} ended${closed.reason.ifBlank { null }?.let { " ($it)" } ?: ""}")
            }
            envelope.authChallenge != null -> {
                val challenge = envelope.authChallenge!!
                // A challenge that cannot be built from these fields is dropped instead of
                // throwing out of the frame loop.
                val challengeToSign = runCatching {
                    PeerChallenge(session.sessionId, peer.deviceId, localDeviceId, challenge.nonce, challenge.expiresAtMillis)
                }.getOrNull() ?: run {
                    log("malformed challenge dropped")
                    return
                }
                val signStartedAt = System.currentTimeMillis()
                val signature = if (forgeSignatures) forged(challengeToSign.preimage()) else signer.sign(challengeToSign.preimage())
                when (signature) {
                    is AppResult.Success -> {
                        connection.send(
                            LiveProtocol.encode(
                                envelope(session, localDeviceId, localUserId).copy(
                                    authResponse = AuthResponseDto(signature = signature.value)
                                )
                            )
                        )
                        log("answered ${peer.deviceId.take(8)}'s challenge in ${System.currentTimeMillis() - signStartedAt}ms")
                    }
                    is AppResult.Failure -> log("cannot sign: ${signature.error}")
                }
            }
            // Strokes and images are checked again here because these branches also run for links
            // that were already authenticated when the frame arrived.
            StrokeCodec.decode(envelope) != null -> {
                if (!link.authenticated) {
                    log("stroke before auth dropped")
                    return
                }
                val operation = StrokeCodec.decode(envelope)!!
                // An empty sender device id means no claimed identity. The authenticated peer is
                // always passed separately.
                val claimed = envelope.senderDeviceId.takeIf { it.isNotEmpty() }
                    ?.let { PeerIdentity(envelope.senderUserId, it) }
                // With no canvas open the result stays null, so the operation is discarded.
                editCanvas { canvas -> canvas?.copy(chain = canvas.chain.accept(authenticated = peer, claimed = claimed, from = operation)) }
            }
            StickerCodec.decodeChunk(envelope) != null -> {
                if (!link.authenticated) {
                    log("image before auth dropped")
                    return
                }
                val chunk = StickerCodec.decodeChunk(envelope)!!
                // The reassembly state is immutable: the returned state replaces the old one, and
                // the image is stored only once every chunk has arrived.
                val (next, assembled) = link.images.accept(chunk)
                link.images = next
                if (assembled != null) {
                    when (val stored = stickers.store(chunk.imageId, assembled)) {
                        is AppResult.Success -> Unit
                        is AppResult.Failure -> log("peer image rejected: ${stored.error}")
                    }
                }
            }
            StickerCodec.decode(envelope) != null -> {
                if (!link.authenticated) {
                    log("image op before auth dropped")
                    return
                }
                val operation = StickerCodec.decode(envelope)!!
                val claimed = envelope.senderDeviceId.takeIf { it.isNotEmpty() }
                    ?.let { PeerIdentity(envelope.senderUserId, it) }
                editCanvas { canvas ->
                    canvas?.copy(ordering = canvas.ordering.accept(authenticated = peer, claimed = claimed, from = operation))
                }
            }
            envelope.authResponse != null -> {
                // Only a challenge this side issued can be answered. This makes a response without
                // one, or a replay, unsolicited.
                val challenge = link.outstanding
                if (challenge == null) {
                    log("unsolicited auth response dropped")
                    return
                }
                // verify returns null on success, or a reason for refusing.
                when (val verified = PeerAuthentication.verify(
                    challenge = challenge,
                    signature = envelope.authResponse!!.signature,
                    publicKey = peer.identityPublicKey,
                    nowMillis = System.currentTimeMillis(),
                    ledger = ledger,
                )) {
                    null -> {
                        link.authenticated = true
                        // Clearing the challenge makes a second response to it take the
                        // unsolicited path.
                        link.outstanding = null
                        // Heartbeats and the room announcement start only after the peer is
                        // verified.
                        startHeartbeat(sessionScope, link, session, localDeviceId, localUserId)
                        announceRoom(link, session, localDeviceId, localUserId)
                        // A successful authentication restores the full retry budget.
                        retriesLeft = 6
                        // Resets the rebuild count for this peer.
                        rebuilds.remove(peer.deviceId)
                        log(
                            "peer ${peer.deviceId.take(8)} authenticated (" +
                                "${System.currentTimeMillis() - link.challengedAtMillis}ms after challenging)"
                        )
                        _diagnostics.update { it.copy(state = LiveState.Connected, retriesLeft = retriesLeft) }
                        connection.selectedPath()?.let {
                            // Any path description containing "relay" marks the link as relayed.
                            link.relayedPath = it.contains("relay")
                            log("path $it")
                            _diagnostics.update { current -> current.copy(selectedPath = it) }
                        }
                    }
                    else -> {
                        log("peer refused: $verified")
                        _diagnostics.update { it.copy(errorMessage = verified.toString()) }
                        drop(link)
                    }
                }
            }
        }
    }

    @Volatile
    private var viewingNoteId: String? = null

    private companion object
}
