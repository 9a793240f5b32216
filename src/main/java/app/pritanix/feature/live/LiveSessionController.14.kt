package app.pritanix.feature.live

import app.pritanix.domain.error.AppResult
import app.pritanix.domain.live.IceConfiguration
import app.pritanix.domain.live.LiveInviteAnswerListener
import app.pritanix.domain.live.LiveInviteRepository
import app.pritanix.domain.live.LiveMember
import app.pritanix.domain.live.LiveSession
import app.pritanix.domain.live.LiveSignalingRepository
import app.pritanix.domain.live.Signal
import app.pritanix.domain.live.SignalNudgeListener
import app.pritanix.domain.live.SignalType
import app.pritanix.domain.live.decodeCandidates
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

@Singleton
class LiveSessionController(
    private val signaling: LiveSignalingRepository,
    private val invites: LiveInviteRepository,
    private val _diagnostics: MutableStateFlow<LiveDiagnostics>,
) : SignalNudgeListener, LiveInviteAnswerListener {

    private val links = ConcurrentHashMap<String, PeerLink>()

    private val offered = ConcurrentHashMap.newKeySet<String>()

    /** The invitation and negotiation a link answers. */
    class InviteLink(val inviteId: String, val negotiationId: String)

    /** Apply one incoming signal to the link it belongs to. */
    suspend fun apply(
        scope: CoroutineScope,
        signal: Signal,
        session: LiveSession,
        localDeviceId: String,
        localUserId: String,
        ice: IceConfiguration,
        relayOnly: Boolean,
        members: List<LiveMember>,
    ) {
        // Only a plain goodbye records its time. Later OFFER or ANSWER signals from the same
        // device are checked against that time, and one created earlier is dropped. The BYE itself
        // still goes on to the BYE branch below.
        if (signal.type == SignalType.BYE && isPlainGoodbye(signal.payload)) {
            rememberGoodbye(session.sessionId, signal.fromDeviceId, signal.createdAt)

            // An offer or answer written before the peer's goodbye is stale.
        } else if (
            (signal.type == SignalType.OFFER || signal.type == SignalType.ANSWER) &&
            saidGoodbyeAfter(session.sessionId, signal.fromDeviceId, signal.createdAt)
        ) {
            log("${signal.type} from ${signal.fromDeviceId.take(8)} predates its goodbye; ignored")
            return
        } else if (signal.type == SignalType.OFFER || signal.type == SignalType.ANSWER) {
            // A newer offer or answer means the peer is back, so its recorded goodbye no longer
            // applies.
            forgetGoodbye(session.sessionId, signal.fromDeviceId)
        }
        // A restart offer carries its inner SDP inside the payload; null means this is a fresh
        // offer.
        val restartSdp = if (signal.type == SignalType.OFFER) restartOfferSdp(signal.payload) else null
        if (signal.type == SignalType.OFFER && restartSdp == null) {
            // When both sides offered at once, the lower device id keeps its own offer
            // until it has gone unanswered for too long.
            val existing = links[signal.fromDeviceId]
            // Glare rule: when both sides hold an unanswered offer, the smaller device id,
            // compared as strings, keeps its own offer. The peer drops ours by the same rule, but
            // only while offerStillStands accepts how long ours has waited.
            if (existing != null && !existing.authenticated &&
                existing.connection.signalingState() == PeerConnection.SignalingState.HAVE_LOCAL_OFFER &&
                localDeviceId < signal.fromDeviceId
            ) {
                val stoodAlone = System.currentTimeMillis() - existing.offeredAtMillis
                if (offerStillStands(stoodAlone)) {
                    log("both offered; ours to ${signal.fromDeviceId.take(8)} stands")
                    return
                }
                log("both offered; ours to ${signal.fromDeviceId.take(8)} went unanswered for ${stoodAlone}ms, so theirs stands")
            }
            // A fresh offer always replaces the existing link. The old connection is closed, and
            // focus is cleared if it was on that device.
            links.remove(signal.fromDeviceId)?.let {
                log("replacing the link to ${signal.fromDeviceId.take(8)}")
                it.connection.close()
                editCanvas { c -> c.copy(focusedDeviceId = c.focusedDeviceId.takeUnless { f -> f == signal.fromDeviceId }) }
            }
        }

        // Only a fresh OFFER may create a link. Any other signal, or a restart, for a device with
        // no link is dropped.
        val link = links[signal.fromDeviceId] ?: run {
            if (signal.type != SignalType.OFFER) {
                log("signal from an unknown device dropped")
                return
            }
            if (restartSdp != null) {
                log("restart from an unknown device dropped")
                return
            }
            // The member list passed in may be out of date, so the session is fetched again. If
            // that fetch fails, the offer is dropped.
            val member = members.firstOrNull { it.deviceId == signal.fromDeviceId }
                ?: when (val result = signaling.session(session.sessionId)) {
                    is AppResult.Success -> result.value.members.firstOrNull { it.deviceId == signal.fromDeviceId }
                    is AppResult.Failure -> null
                }
                ?: run { log("offer from a device that has not joined dropped"); return }
            link(
                scope, member, session, localDeviceId, localUserId, ice, relayOnly,
            )
        }

        val connection = link.connection
        when (signal.type) {
            SignalType.OFFER -> {
                restartSdp?.let { innerOffer ->
                    if (!connection.setRemote(SessionDescription(SessionDescription.Type.OFFER, innerOffer))) {
                        log("restart offer from ${signal.fromDeviceId.take(8)} did not apply"); return
                    }
                    val answer = connection.createAnswer() ?: run { log("could not answer a restart"); return }
                    // Cleared before setLocal, so a failed local description is abandoned rather
                    // than left looking sent.
                    link.descriptionSent = false
                    if (!connection.setLocal(answer)) {
                        abandonDescription(link)
                        log("could not answer a restart")
                        return
                    }
                    link.restarted = true
                    link.lastSeenMillis = System.currentTimeMillis()
                    sendDescription(link, session, answer.description, "ice-restart:") { sdp ->
                        post(session.sessionId, signal.fromDeviceId, SignalType.ANSWER, sdp)
                    }
                    log("answered a restart from ${signal.fromDeviceId.take(8)}")
                    return
                }
                val remote = SessionDescription(
                    SessionDescription.Type.OFFER,
                    signal.payload,
                )
                if (!connection.setRemote(remote)) {
                    log("offer from ${signal.fromDeviceId.take(8)} did not apply")
                    return
                }
                val answer = connection.createAnswer() ?: run {
                    log("could not make an answer")
                    return
                }
                link.descriptionSent = false
                if (!connection.setLocal(answer)) {
                    abandonDescription(link)
                    log("could not answer")
                    return
                }
                // A link made for an invitation answers through the invitation.
                val inviteLink = link.invite
                if (inviteLink != null) {
                    sendDescription(link, session, answer.description) { sdp ->
                        when (invites.accept(inviteLink.inviteId, inviteLink.negotiationId, sdp, emptyList())) {
                            is AppResult.Success -> {
                                log("answered an invitation from ${signal.fromDeviceId.take(8)}")
                                true
                            }
                            is AppResult.Failure -> {
                                log("could not answer the invitation")
                                false
                            }
                        }
                    }
                } else {
                    sendDescription(link, session, answer.description) { sdp ->
                        post(session.sessionId, signal.fromDeviceId, SignalType.ANSWER, sdp)
                    }
                }
                log("answered ${signal.fromDeviceId.take(8)}")
            }

            SignalType.ANSWER -> {
                // Restart answers arrive wrapped the same way as restart offers and are unwrapped
                // before applying.
                val restartInnerAnswer = restartOfferSdp(signal.payload)
                val applied = connection.setRemote(
                    SessionDescription(
                        SessionDescription.Type.ANSWER,
                        restartInnerAnswer ?: signal.payload,
                    ),
                )
                if (!applied) {
                    log("answer from ${signal.fromDeviceId.take(8)} was not expected")
                    return
                }
                if (restartInnerAnswer != null) {
                    log("restart answer applied")
                    return
                }
                log("answer applied")
            }

            SignalType.ICE_CANDIDATE -> {
                var applied = 0
                for (encoded in decodeCandidates(signal.payload)) {
                    // Each entry reads mid|index|sdp. The limit of 3 keeps any '|' inside the sdp,
                    // so "a|1|x|y" gives mid "a", index 1 and sdp "x|y". The text "null" becomes a
                    // null mid, and an unreadable index becomes 0.
                    val fields = encoded.split("|", limit = 3)
                    if (fields.size != 3) continue
                    connection.addCandidate(
                        fields[0].takeIf { it != "null" },
                        fields[1].toIntOrNull() ?: 0,
                        fields[2],
                    )
                    applied++
                    update(_diagnostics) { it.copy(remoteCandidates = it.remoteCandidates + 1) }
                }
                // This also logs when the payload decodes to no entries at all.
                if (applied == 0) log("undecodable candidate dropped")
            }

            SignalType.BYE -> {
                // A link this young is still being rebuilt.
                val age = System.currentTimeMillis() - link.createdAtMillis

                if (signal.payload == "reset") {
                    if (age < 15_000) {
                        forgetGoodbye(session.sessionId, signal.fromDeviceId)
                        log("already rebuilding ${signal.fromDeviceId.take(8)}")
                        return
                    }
                    forgetGoodbye(session.sessionId, signal.fromDeviceId)
                    log("peer ${signal.fromDeviceId.take(8)} asked to rebuild")
                    rebuildFromScratch(link)
                } else {
                    if (signal.payload == "restart-ice") {
                        forgetGoodbye(session.sessionId, signal.fromDeviceId)
                        if (age < 15_000) { log("already rebuilding ${signal.fromDeviceId.take(8)}"); return }

                        // The restarted flag allows only one ICE restart at a time per link.
                        if (link.restarted) {
                            log("already restarting ICE with ${signal.fromDeviceId.take(8)}")
                            return
                        }
                        // An ICE restart is tried only while the channel is open. Otherwise the
                        // whole link is rebuilt.
                        if (connection.channelIsOpen()) {
                            link.restarted = true
                            link.lastSeenMillis = System.currentTimeMillis()
                            log("peer ${signal.fromDeviceId.take(8)} asked to restart ICE")
                            restartIce(link, session)
                            return
                        }
                        log("cannot restart for ${signal.fromDeviceId.take(8)}; rebuilding")
                        rebuildFromScratch(link)
                    } else {
                        log("peer ${signal.fromDeviceId.take(8)} left")
                        // When a peer leaves, its device id is taken out of offered before the
                        // link is dropped.
                        offered.remove(signal.fromDeviceId)
                        drop(link, true)
                    }
                }
            }
        }
    }
}
