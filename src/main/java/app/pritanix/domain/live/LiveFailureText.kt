/*
 * Turns each LiveFailure into the message shown to the user. The `when` has no else branch, so
 * adding an enum constant will not compile until a message is added here.
 */
package app.pritanix.domain.live

fun liveFailureText(failure: LiveFailure): String = when (failure) {
    LiveFailure.SIGNALLING_UNAVAILABLE ->
        "Couldn't reach Nibi. Check your connection and try again."
    LiveFailure.ICE_UNAVAILABLE ->
        "Couldn't set up a connection right now. Try again in a moment."
    LiveFailure.RELAY_UNREACHABLE ->
        "This network is blocking the connection. Try another Wi-Fi network or mobile data."
    LiveFailure.PEER_NEVER_JOINED ->
        "They didn't pick up. Your doodle is saved either way."
    // This wording matches the doc comment on PEER_REFUSED in the enum.
    LiveFailure.PEER_REFUSED ->
        "Couldn't verify the other device, so the connection was closed."
    LiveFailure.CONNECTION_LOST ->
        "The connection dropped. Reconnect to keep drawing together."
}
