package app.pritanix.data.live

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import app.pritanix.domain.live.NetworkChange
import app.pritanix.domain.live.NetworkChanges
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Android [NetworkChanges]: a `callbackFlow` over `ConnectivityManager.registerNetworkCallback` that
 * emits only when [NetworkTracker] reports a change of the current network. Without a
 * [ConnectivityManager] the flow closes without emitting.
 */
@Singleton
class AndroidNetworkChanges @Inject constructor(
    @ApplicationContext private val context: Context,
) : NetworkChanges {

    override val changes: Flow<NetworkChange> = callbackFlow {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        // Closing before returning is required, since a callbackFlow block that ends without
        // awaitClose on an open channel fails.
        if (manager == null) { close(); return@callbackFlow }

        // Each collection gets its own tracker, so collectors never share network state.
        val callback = NetworkChangeCallback(NetworkTracker(), this)
        // Only networks that offer internet access.
        val request = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
        manager.registerNetworkCallback(request, callback)

        // Unregisters when the collector cancels. A failure here is swallowed so cancellation
        // still completes.
        awaitClose { runCatching { manager.unregisterNetworkCallback(callback) } }
    }
}
