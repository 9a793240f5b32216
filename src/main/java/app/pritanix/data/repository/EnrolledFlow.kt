/*
 * Turns each session snapshot into a boolean enrolled flag, one value per snapshot, in upstream
 * order.
 */
package app.pritanix.data.repository

import app.pritanix.data.identity.SessionStore

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** "Enrolled" == an enrollment exists and no reauthentication is needed. */
private class EnrolledFlow(private val upstream: Flow<SessionStore.Snapshot>) : Flow<Boolean> {
    /**
     * Each call to collect starts its own collection of upstream.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect { snapshot -> collector.emit(snapshot.enrollment != null && !snapshot.needsReauthentication) }
    }
}
