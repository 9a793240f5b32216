package app.pritanix.domain.stylus

import kotlinx.coroutines.flow.Flow

/** A stream of S Pen events. */
interface SPenSignals {
    /**
     * Emits [SPenEvent.INSERTED] or [SPenEvent.REMOVED] as the pen moves.
     */
    val events: Flow<SPenEvent>
}
