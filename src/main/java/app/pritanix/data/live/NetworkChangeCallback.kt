package app.pritanix.data.live

import android.net.ConnectivityManager
import android.net.Network
import app.pritanix.domain.live.NetworkChange
import kotlinx.coroutines.channels.ProducerScope

/** Bridges [ConnectivityManager.NetworkCallback] to the channel, deciding real transitions via [NetworkTracker]. */
internal class NetworkChangeCallback(
    private val tracker: NetworkTracker<Network>,
    private val scope: ProducerScope<NetworkChange>,
) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        // The result of trySend is ignored, so a change is dropped if the channel is closed or
        // full.
        tracker.onAvailable(network)?.let { scope.trySend(NetworkChange(connected = it.current != null)) }
    }

    override fun onLost(network: Network) {
        // connected becomes false only when no other available network remains.
        tracker.onLost(network)?.let { scope.trySend(NetworkChange(connected = it.current != null)) }
    }
}
