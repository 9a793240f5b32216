/*
 * Narrows stylus signals to pen-insert events only, which SPenAutoSend collects while resumed to
 * trigger the canvas auto-send.
 */
package app.pritanix.feature.canvas

import androidx.lifecycle.ViewModel
import app.pritanix.domain.stylus.SPenEvent
import app.pritanix.domain.stylus.SPenSignals
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter

@HiltViewModel
class SPenAutoSendViewModel @Inject constructor(
    signals: SPenSignals,
) : ViewModel() {
    /**
     * The filter is lazy, so each new collection subscribes to the events flow again.
     */
    val inserted: Flow<SPenEvent> = signals.events.filter { it == SPenEvent.INSERTED }
}
