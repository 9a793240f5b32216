package app.pritanix.feature.live

import android.content.Context
import app.pritanix.domain.live.CandidateBatcher
import app.pritanix.domain.live.IceConfiguration
import app.pritanix.domain.live.ImageAssembly
import app.pritanix.domain.live.LiveInviteAnswerListener
import app.pritanix.domain.live.LiveInviteBootstrap
import app.pritanix.domain.live.LiveMember
import app.pritanix.domain.live.LiveSession
import app.pritanix.domain.live.PeerChallenge
import app.pritanix.domain.live.SignalNudgeListener
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

@Singleton
class LiveSessionController(
    private val context: Context,
) : SignalNudgeListener,
    LiveInviteAnswerListener {
    /**
     * Data class, so two requests are equal only when all five ids match.
     */
    internal data class EnsureRequest(
        val conversationId: String,
        val noteId: String,
        val creatorUserId: String,
        val localDeviceId: String,
        val localUserId: String,
    )

    private data class IncomingExpectation(
        val conversationId: String,
        val noteId: String,
        val deviceId: String,
        val userId: String,
    )

    internal class InviteLink(
        val inviteId: String,
        val negotiationId: String,
    )

    private class OutstandingInvite(
        val inviteId: String,
        val expiresAtMillis: Long,
        val conversationId: String,
        val noteId: String,
    ) {
        // An invite counts as outstanding until its expiry has passed.
        fun isLive(now: Long): Boolean = expiresAtMillis > now
    }

    /**
     * The fields below are volatile so a write on one thread is seen by others, but a
     * read-then-write on one of them is still not atomic.
     */
    internal class PeerLink(
        val peer: LiveMember,
        val connection: WebRtcConnection,
    ) {
        val createdAtMillis: Long = System.currentTimeMillis()

        /**
         * This starts as true, not false, so a new link counts as having sent its description
         * until something sets it to false.
         */
        @Volatile
        var descriptionSent: Boolean = true

        @Volatile
        var offeredAtMillis: Long = 0L

        val heldCandidates: MutableList<String> = ArrayList()

        @Volatile
        var outstanding: PeerChallenge? = null

        @Volatile
        var authenticated: Boolean = false

        /**
         * Starts at creation time rather than zero, so a new link begins as just seen.
         */
        @Volatile
        var lastSeenMillis: Long = System.currentTimeMillis()

        /**
         * Null means the path is not yet known, which is distinct from false.
         */
        @Volatile
        var relayedPath: Boolean? = null

        @Volatile
        var heartbeat: Job? = null

        @Volatile
        var heartbeatNonce: Long = 0L

        @Volatile
        var challengedAtMillis: Long = 0L

        @Volatile
        var restarted: Boolean = false

        @Volatile
        var channelOpenedAtMillis: Long = 0L

        @Volatile
        var firstFrameAtMillis: Long = 0L

        @Volatile
        var probeNonce: Long = 0L

        /**
         * Concurrent map, so send times can be recorded and looked up from different threads
         * without outside locking.
         */
        val probeSentAtMillis: MutableMap<Int, Long> = ConcurrentHashMap()

        @Volatile
        var invite: InviteLink? = null

        val candidates = CandidateBatcher()

        /**
         * Mutable so the whole assembly can be replaced with a fresh one.
         */
        @Volatile
        var images: ImageAssembly = ImageAssembly()

        val imagesSent: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }

    private class PreparedInvite(
        val bootstrap: LiveInviteBootstrap,
        val session: LiveSession,
        val ice: IceConfiguration,
        val connection: WebRtcConnection,
    )

    private data class ReconnectContext(
        val scope: CoroutineScope,
        val session: LiveSession,
        val localDeviceId: String,
        val localUserId: String,
        val ice: IceConfiguration,
        val relayOnly: Boolean,
    )

    data class RoomCommit(
        val deviceId: String,
        val userId: String,
        val markIds: Set<String>,
    )
}
