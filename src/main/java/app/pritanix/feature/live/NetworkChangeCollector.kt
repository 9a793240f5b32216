/*
 * Lets a flow of network changes be collected straight into the live session controller.
 */
package app.pritanix.feature.live

import app.pritanix.domain.live.NetworkChange
import kotlinx.coroutines.flow.FlowCollector

/** Forwards each network change to [LiveSessionController.onNetworkChanged]. */
internal class NetworkChangeCollector(
    private val controller: LiveSessionController,
) : FlowCollector<NetworkChange> {
    /**
     * Each change is passed on only after the controller call for the one before it has returned.
     */
    override suspend fun emit(value: NetworkChange) = controller.onNetworkChanged(value)
}
