package app.pritanix.feature.live

import app.pritanix.domain.error.AppResult
import app.pritanix.domain.live.IceConfiguration
import app.pritanix.domain.live.LiveInviteAnswerListener
import app.pritanix.domain.live.LiveInviteBootstrap
import app.pritanix.domain.live.LiveInviteRepository
import app.pritanix.domain.live.LiveMember
import app.pritanix.domain.live.LiveSession
import app.pritanix.domain.live.SignalNudgeListener
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.webrtc.SessionDescription

@Singleton
class LiveSessionController @Inject constructor(
    private val invites: LiveInviteRepository,
) : SignalNudgeListener, LiveInviteAnswerListener {

    /**
     * SupervisorJob keeps one failing preparation from cancelling the others launched here.
     */
    private val sessionScope = CoroutineScope(SupervisorJob())
    private var job: Job? = null

    private var avoidRelay: Boolean = false

    // Invitations answered in advance, by invite id. At most two at a time.
    private val preparedInvites = ConcurrentHashMap<String, PreparedInvite>()

    // Preparations still being built, by invite id.
    private val preparingInvites = ConcurrentHashMap<String, Job>()

    @Volatile
    private var cachedIce: IceConfiguration? = null

    /** Build answers ahead of time for the given invitations, dropping those no longer listed. */
    suspend fun prepareInvites(inviteIds: List<String>, localUserId: String, localDeviceId: String) {
        // Tables that left the screen give their preparation back.
        preparedInvites.keys.filterNot { it in inviteIds }.forEach { id ->
            closePreparedInvite(id, "it is not on the table any more")
        }
        inviteIds.forEach { inviteId ->
            if (preparedInvites.containsKey(inviteId)) return@forEach
            if (preparedInvites.size >= 2) {
                // With two already kept, the one that expires soonest is closed to make room.
                preparedInvites.entries.minByOrNull { it.value.bootstrap.expiresAtMillis }
                    ?.let { closePreparedInvite(it.key, "another invitation is in front of you") }
            }
            // Tracked, so an answer tapped mid-build waits for its in-flight
            // preparation instead of racing it.
            val prep = sessionScope.launch { prepareInvite(inviteId, localUserId, localDeviceId) }
            preparingInvites[inviteId] = prep
            // The two-argument remove only clears the entry if it still maps to this job, so an
            // older preparation finishing late cannot untrack a newer one for the same id.
            prep.invokeOnCompletion { preparingInvites.remove(inviteId, prep) }
        }
    }

    /** Answer an invitation with its prepared answer, or return null if there is none or it failed. */
    suspend fun answerPreparedInvite(
        inviteId: String,
        localUserId: String,
        localDeviceId: String,
    ): LiveInviteBootstrap? {
        // Give a preparation still in flight up to two seconds to finish.
        preparingInvites[inviteId]?.let { job ->
            withTimeoutOrNull(2_000L) { job.join() }
        }
        // If the preparation failed, was dropped, or missed the two-second wait, nothing is stored
        // and the caller gets null.
        val prepared = preparedInvites[inviteId] ?: return null
        // A prepared answer that fails to send stays in the map, and null is returned.
        val answered = answerInvite(prepared.bootstrap, localUserId, localDeviceId, false)
        return if (answered) prepared.bootstrap else null
    }

    /** Build and keep the answer to one invitation. */
    private suspend fun prepareInvite(
        inviteId: String,
        localUserId: String,
        localDeviceId: String,
    ) {
        val startedAt = System.currentTimeMillis()
        val bootstrap = when (val bootstrapResult = invites.bootstrap(inviteId)) {
            is AppResult.Success -> bootstrapResult.value
            is AppResult.Failure -> return // a failed prefetch changes nothing
        }
        // An invitation without a sender device or identity key is not answered.
        if (bootstrap.fromDeviceId.isBlank() || bootstrap.fromIdentityPublicKey.isBlank()) return
        // An invitation expiring at or before now is not prepared.
        if (bootstrap.expiresAtMillis <= System.currentTimeMillis()) return
        // Reuse the cached ICE configuration while it is still usable.
        val ice = cachedIce?.takeIf { iceUsable(it, System.currentTimeMillis()) }
            ?: when (val iceResult = invites.ice(inviteId)) {
                is AppResult.Success -> iceResult.value
                is AppResult.Failure -> return
            }

        val connection = WebRtcConnection(
            factory = peerFactory(),
            ice = ice,
            relayOnly = false,
            avoidRelay = avoidRelay,
            eventSink = { line -> log("${bootstrap.fromDeviceId.take(8)} $line") },
        )
        val offer = SessionDescription(SessionDescription.Type.OFFER, bootstrap.offer)
        // The connection is closed when the offer is rejected, because it is never stored and
        // nothing else could close it.
        if (!connection.setRemote(offer)) {
            connection.close()
            log("the offer in ${bootstrap.fromDeviceId.take(8)}'s invitation did not apply")
            return
        }

        // A fresh session starts at epoch 0 and watermark 0, with the sender's device as
        // coordinator and only peer.
        val session = LiveSession(
            id = bootstrap.sessionId,
            conversationId = bootstrap.conversationId,
            noteId = bootstrap.noteId,
            coordinatorDeviceId = bootstrap.fromDeviceId,
            epoch = 0L,
            expiresAtMillis = bootstrap.expiresAtMillis,
            highWatermarkSequence = 0L,
            peers = listOf(LiveMember(bootstrap.fromUserId, bootstrap.fromDeviceId, bootstrap.fromIdentityPublicKey)),
        )
        // Stored only once the offer has applied, so every early return above leaves no entry
        // behind.
        preparedInvites[inviteId] = PreparedInvite(bootstrap, session, ice, connection)
        log("prepared the answer to ${bootstrap.fromDeviceId.take(8)}'s invitation in ${System.currentTimeMillis() - startedAt}ms")
    }

    private fun closePreparedInvite(inviteId: String, why: String) {
        // Removing before closing means a second call for the same id finds nothing and closes
        // nothing.
        val prepared = preparedInvites.remove(inviteId) ?: return
        prepared.connection.close()
        log("dropped the prepared answer for ${inviteId.take(8)}: $why")
    }
}
