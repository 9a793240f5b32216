package app.pritanix.feature.live

import app.pritanix.domain.error.AppResult

/**
 * Open this note's own window over the connection already up and run it, marking the new window
 * in [switchingWindowId]; a failed open clears that mark.
 */
internal class NoteWindowOpener(
    private val controller: LiveSessionController,
    private val conversationId: String,
    private val noteId: String,
    private val localDeviceId: String,
    private val localUserId: String,
) {
    suspend fun run() {
        controller.log("opening this note's window over the connection already up")
        val opened = controller.signaling.open(conversationId, noteId)
        when (opened) {
            is AppResult.Success -> {
                // Set before run, so the mark is in place while the new window starts.
                controller.switchingWindowId = opened.value.sessionId
                controller.run(conversationId, noteId, opened.value.sessionId, localDeviceId, localUserId, false, opened.value)
            }

            is AppResult.Failure -> {
                // An empty string clears the mark; the failure is only logged, never rethrown.
                controller.switchingWindowId = ""
                controller.log("could not open this note's window: ${opened.error}")
            }
        }
    }
}
