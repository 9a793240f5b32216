package app.pritanix.data.repository

import app.pritanix.data.identity.SessionStore

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits, for every session snapshot, whether the legacy fallback applies:
 * always while reauthentication is needed, never while an enrollment exists,
 * and otherwise only if a legacy device id is stored.
 */
private class LegacyFallbackFlow(
    private val upstream: Flow<SessionStore.Snapshot>,
    private val impl: IdentityRepositoryImpl,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect { snapshot ->
            collector.emit(
                when {
                    // Checked before enrollment, so a snapshot that needs reauthentication yields
                    // true even when an enrollment exists.
                    snapshot.needsReauthentication -> true
                    // The legacy id is read again for each snapshot, so a change to it shows only
                    // on the next snapshot.
                    snapshot.enrollment != null -> false
                    else -> impl.legacy.legacyDeviceId() != null
                },
            )
        }
    }
}
