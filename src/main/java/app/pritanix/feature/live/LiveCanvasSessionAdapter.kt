/*
 * Adapts LiveSessionController to the LiveCanvasSession interface: most calls pass straight
 * through, while the controller's diagnostics, room and peer flows are reshaped into StateFlows
 * kept hot in a private scope. The session and room ids are exposed only while the peer is
 * authenticated. activate builds a key from the conversation, note and device, and asks the
 * controller to stop only when that key changes; it then opens the note and ensures the room.
 * Sticker sends run in the scope so that image bytes can be loaded first.
 */
package app.pritanix.feature.live

import app.pritanix.domain.drawing.Sticker
import app.pritanix.domain.drawing.StickerRepository
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.live.LiveCanvasSession
import app.pritanix.domain.live.LiveCommit
import app.pritanix.domain.live.LiveStrokeOperation
import app.pritanix.domain.live.PeerIdentity
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The `domain.live` view of the [LiveSessionController].
 */
@Singleton
class LiveCanvasSessionAdapter @Inject constructor(
    private val controller: LiveSessionController,
    private val stickers: StickerRepository,
) : LiveCanvasSession {

    /**
     * The Eagerly started StateFlows below collect in this scope for the adapter's whole life, and
     * SupervisorJob keeps a failing sticker launch from cancelling them.
     */
    private val scope = CoroutineScope(SupervisorJob())

    override val remoteStrokes = controller.remoteStrokes
    override val sharing = controller.diagnostics.map { it.peerAuthenticated }.stateIn(scope, SharingStarted.Eagerly, false)
    override val connectedPeers = combine(controller.diagnostics, controller.roomPeers) { diagnostics, inRoom ->
        // Only proven peers whose device is still in the room.
        diagnostics.provenPeerIdentities.filter { it.deviceId in inRoom }
    }.stateIn(scope, SharingStarted.Eagerly, emptyList())
    /**
     * Each controller commit becomes a domain LiveCommit carrying the sender's user and device ids
     * and its mark ids.
     */
    override val commits = controller.commits.map { LiveCommit(PeerIdentity(it.userId, it.deviceId), it.markIds) }

    /**
     * This stays null until the peer is authenticated, and it is also null before the first
     * diagnostics value arrives.
     */
    override val sessionId = controller.diagnostics.map { if (it.peerAuthenticated) it.sessionId else null }
        .stateIn(scope, SharingStarted.Eagerly, null)

    /**
     * A blank room yields null even when authenticated, so "" or "  " never reaches callers as a
     * room id.
     */
    override val roomId = combine(controller.diagnostics, controller.room) { diagnostics, room ->
        if (diagnostics.peerAuthenticated && room.isNotBlank()) room else null
    }.stateIn(scope, SharingStarted.Eagerly, null)

    override fun committed(markIds: Set<String>) = controller.committed(markIds)

    // Only a change of conversation, note or device may stop the transport;
    // re-entry with the same key leaves it running.
    @Volatile private var activeKey: String? = null

    override fun activate(conversationId: String, noteId: String, creatorUserId: String, localUserId: String, localDeviceId: String) {
        controller.viewing(conversationId, noteId)
        // The NUL separator keeps ("a","bc") and ("ab","c") distinct. Changes to creatorUserId or
        // localUserId alone do not change the key.
        val key = "$conversationId\u0000$noteId\u0000$localDeviceId"
        if (activeKey != key) {
            activeKey = key
            controller.stopUnlessFor(conversationId, noteId)
        }
        // viewing and the key update have already happened, so a blank note still records what is
        // viewed before stopping, and the note is never opened.
        if (noteId.isBlank()) {
            controller.stop()
            return
        }

        // Open the note before ensuring the room.
        controller.noteOpened()
        controller.ensure(conversationId, noteId, creatorUserId, localDeviceId, localUserId)
    }

    override fun broadcast(operation: LiveStrokeOperation) {
        controller.sendStroke(operation)
    }

    override fun deactivate(noteId: String, keepsWork: Boolean) = controller.leftCanvas(noteId, keepsWork)

    override fun sticker(sticker: Sticker) {
        scope.launch {
            // Bytes are fetched only when the sticker has an image the controller still needs. A
            // failed repository result gives null bytes, and the sticker is sent anyway.
            val needsImage = sticker.hasImage && controller.needsImage(sticker.imageId)
            val bytes = if (needsImage) stickers.bytes(sticker.imageId).let {
                (it as? AppResult.Success)?.value
            } else null
            controller.sendSticker(sticker, bytes)
        }
    }

    override fun steppingOut() = controller.steppingOut()
    override fun withdrawSticker(stickerId: String) {
        controller.withdrawSticker(stickerId)
    }
    override fun acknowledge(strokeIds: Set<String>, stickerIds: Set<String>) =
        controller.acknowledge(strokeIds, stickerIds)

    override fun forgetDeparted() = controller.forgetDeparted()
}
