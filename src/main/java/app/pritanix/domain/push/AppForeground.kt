package app.pritanix.domain.push

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

interface AppForeground {
    /**
     * Read this for the current state, since [changes] may never emit.
     */
    val isForeground: Boolean
    /** Foreground transitions; empty unless an implementation provides them. */
    val changes: Flow<Boolean> get() = emptyFlow()
}
