/*
 * Re-runs the controller's ensure with the stored request after an optional delay; the foreground
 * check comes after the delay, so moving to the background during the wait cancels the retry.
 */
package app.pritanix.feature.live

import kotlinx.coroutines.delay

private suspend fun retryEnsureSoon(
    immediately: Boolean,
    controller: LiveSessionController,
    request: LiveSessionController.EnsureRequest,
) {
    if (!immediately) {
        // With 4 retries left, ensureRetryDelayMillis receives 2.
        delay(ensureRetryDelayMillis(6 - controller.retriesLeft))
    }
    if (!controller.foreground.isForeground) {
        controller.log("not trying to get live again: the app is not in front of anybody")
        return
    }
    controller.log("trying to get live again")
    controller.ensure(
        request.conversationId,
        request.noteId,
        request.creatorUserId,
        request.localDeviceId,
        request.localUserId,
    )
}
