package app.pritanix.domain.live

import app.pritanix.domain.drawing.Sticker
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow

/** Shared defaults for a session without connected peers or a room. */
internal val NO_CONNECTED_PEERS: StateFlow<List<PeerIdentity>> =
    MutableStateFlow(emptyList())

/**
 * Typed as StateFlow, so sessions that keep these shared defaults cannot change them for each
 * other.
 */
internal val NO_ROOM: StateFlow<String?> = MutableStateFlow<String?>(null)

/** A live canvas session shared with peers. */
interface LiveCanvasSession {
    val sharing: StateFlow<Boolean>
    val sessionId: StateFlow<String?>

    /** Shares a sticker with the session. */
    fun sticker(sticker: Sticker) {}
    fun withdrawSticker(stickerId: String) {}
    /** Reports the marks that were committed. */
    fun committed(markIds: Set<String>) {}
    // The default never delivers a commit; it completes at once.
    val commits: Flow<LiveCommit> get() = emptyFlow()
    /** Acknowledges [strokeIds]/[stickerIds]. */
    fun acknowledge(strokeIds: Set<String>, stickerIds: Set<String> = emptySet()) {}
    fun forgetDeparted() {}
    fun steppingOut() {}
    /** Sends a stroke operation to the session. */
    fun broadcast(operation: LiveStrokeOperation)

    val remoteStrokes: StateFlow<SessionCanvas>
    /** The peers currently connected; empty by default. */
    val connectedPeers: StateFlow<List<PeerIdentity>> get() = NO_CONNECTED_PEERS
    /** The room the session is anchored to; null by default. */
    val roomId: StateFlow<String?> get() = NO_ROOM

    // Only this, broadcast and the state flows lack default bodies; everything else is a no-op
    // unless overridden.
    fun activate(conversationId: String, noteId: String, creatorUserId: String, localUserId: String, localDeviceId: String)
    // keepsWork is false unless the caller asks for it.
    fun deactivate(noteId: String, keepsWork: Boolean = false) {}
}
