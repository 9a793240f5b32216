/*
 * Feeds the remote peer's ICE candidates, fetched page by page from the invite service, into the
 * live connection and adds each one's type to the controller's diagnostics. A cursor moves through
 * the pages, and polling stops on a failed fetch, on authentication, or when the scope ends.
 */
package app.pritanix.feature.live

import app.pritanix.domain.error.AppResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Poll the invite's candidates once a second, feeding each new one into the connection, until the
 * link is authenticated, the scope ends or a fetch fails.
 */
internal class InviteCandidatesConsumer(
    private val link: LiveSessionController.PeerLink,
    private val controller: LiveSessionController,
    private val invite: LiveSessionController.InviteLink,
) {
    suspend fun run(
        scope: CoroutineScope,
    ) {
        // Cursor passed as after; it starts at zero and never moves backward.
        var fetched = 0
        while (scope.isActive && !link.authenticated) {
            when (val collected = controller.invites.candidates(invite.inviteId, after = fetched)) {
                is AppResult.Failure -> return
                is AppResult.Success -> {
                    for (line in collected.value.candidates) {
                        // Each line is "sdpMid|sdpMLineIndex|candidate".
                        val parts = line.split("|", limit = 3)
                        // Lines without two separators are skipped. limit 3 keeps any extra pipes
                        // inside the candidate text, a literal "null" mid becomes null, and a
                        // non-numeric index becomes 0.
                        if (parts.size == 3) {
                            link.connection.addCandidate(
                                sdpMid = parts[0].takeUnless { it == "null" },
                                sdpMLineIndex = parts[1].toIntOrNull() ?: 0,
                                candidate = parts[2],
                            )
                            with(controller) {
                                controller._diagnostics.update { d ->
                                    d.copy(
                                        remoteCandidateTypes =
                                            d.remoteCandidateTypes +
                                                controller.candidateType(parts[2]),
                                    )
                                }
                            }
                        }
                    }
                    // If nextAfter is smaller, say 3 while fetched is 5, the cursor stays at 5.
                    if (collected.value.nextAfter > fetched) fetched = collected.value.nextAfter
                    // Checked after the batch, so an authenticated link skips the one-second wait.
                    if (link.authenticated) return
                    delay(1_000)
                }
            }
        }
    }
}
