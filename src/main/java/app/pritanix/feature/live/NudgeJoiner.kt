package app.pritanix.feature.live

import app.pritanix.domain.identity.Profile
import app.pritanix.domain.live.SignalNudge

/** Join the session named by [nudge] for this note over the connection already up. */
internal class NudgeJoiner(
    private val controller: LiveSessionController,
    private val nudge: SignalNudge,
    private val noteId: String,
    private val identity: Profile,
) {
    suspend fun run() {
        controller.log("joining this note's window over the connection already up")
        // Uses the nudge's conversation and session with this device's identity; unlike
        // NoteWindowOpener, it opens no window and leaves switchingWindowId alone.
        controller.run(nudge.conversationId, noteId, nudge.sessionId, identity.deviceId, identity.userId, false)
    }
}
